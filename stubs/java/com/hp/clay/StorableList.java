/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): a list of model
 * objects.
 */
package com.hp.clay;

import java.util.ArrayList;

public class StorableList extends ArrayList<StorableObject> {
}
