/*
 * Dispatches remote calls to a SAMServer object. Each call is first resolved to one of ten
 * operations from either a method hash or an interface-checked index. The matching case unmarshals
 * that operation's arguments, releases the call's input stream and runs the server method. It then
 * writes the return value, if any, to the result stream. Stream failures become UnmarshalException
 * on the way in and MarshalException on the way out, and exceptions raised by the server methods
 * propagate out of dispatch unchanged.
 */
package com.hp.PanDevice.DeviceDB;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Vector;

public final class SAMServer_Skel implements Skeleton
{
    /**
     * The order of this table fixes each operation's number. The hash mapping and the switch cases
     * in dispatch use the same numbering, so all three must change together.
     */
    private static final Operation[] operations = {
        new Operation("void addDB(java.lang.String)"),
        new Operation("java.util.Vector getUidList()"),
        new Operation("java.util.Vector getUidListSearch(java.lang.String)"),
        new Operation("java.lang.String getUidLunIndexField(java.lang.String, int, java.lang.String)"),
        new Operation("int getUidNumLuns(java.lang.String)"),
        new Operation("java.lang.String getVersion()"),
        new Operation("long refresh()"),
        new Operation("int removeEntries(java.lang.String, java.lang.String)"),
        new Operation("void setUidLunIndexField(java.lang.String, int, java.lang.String, java.lang.String)"),
        new Operation("void updateDB(java.lang.String)")
    };
    /**
     * Consulted only for calls that arrive with a non-negative operation number.
     */
    private static final long interfaceHash = 6360178111466053250L; // hash value from interface SAMServer

    /**
     * One full round trip per call: choose the operation, read arguments in the caller's order,
     * invoke SAMServer, and write the return value.
     */
    public void dispatch(Remote remote, RemoteCall call, int methodNum, long hash) throws Exception {
        // Negative methodNum signals hash-based lookup. Each known hash is rewritten to its table
        // index, for instance -1 with hash 5957338531999633001L becomes 1, which is getUidList.
        // Any unrecognised hash is rejected before the input stream is touched.
        if (methodNum < 0) {
            if (hash == 7880237625876871908L) methodNum = 0;
            else if (hash == 5957338531999633001L) methodNum = 1;
            else if (hash == -2652226951612730282L) methodNum = 2;
            else if (hash == -4216201602610517938L) methodNum = 3;
            else if (hash == 8663060473324727281L) methodNum = 4;
            else if (hash == -8081107751519807347L) methodNum = 5;
            else if (hash == -1672855381287480201L) methodNum = 6;
            else if (hash == 3434598718614447085L) methodNum = 7;
            else if (hash == -2326150375188781390L) methodNum = 8;
            else if (hash == -4556220492750776259L) methodNum = 9;
            else throw new UnmarshalException("invalid method hash");
        } else {
            // A numeric index is only meaningful when the caller's interface hash equals this one;
            // otherwise the call is refused.
            if (hash != interfaceHash)
                throw new SkeletonMismatchException("interface hash mismatch");
        }

        // The remote object must be a SAMServer; otherwise a ClassCastException ends the call
        // before any argument is read.
        SAMServer server = (SAMServer) remote;
        switch (methodNum) {
        case 0:
            {
                String dbString;
                try {
                    ObjectInput in = call.getInputStream();
                    dbString = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Releases input whether reading succeeded or threw, which keeps the release
                    // ahead of getResultStream on every path.
                    call.releaseInputStream();
                }
                // An exception from addDB propagates straight out of dispatch, and the result
                // stream is never requested.
                server.addDB(dbString);
                try {
                    // Void method: requesting the stream sends the caller a normal-return reply,
                    // and no value follows.
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 1:
            {
                // getUidList takes no arguments, so input is released without reading.
                call.releaseInputStream();
                Vector result1 = server.getUidList();
                try {
                    ObjectOutput out = call.getResultStream(true);
                    // Serializes the returned Vector with its elements; a write failure is
                    // reported as MarshalException.
                    out.writeObject(result1);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 2:
            {
                String searchStr;
                try {
                    ObjectInput in = call.getInputStream();
                    // A single String argument; a stream that holds a non-String object fails the
                    // cast with ClassCastException instead of UnmarshalException.
                    searchStr = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                Vector result2 = server.getUidListSearch(searchStr);
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject(result2);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 3:
            {
                String uid;
                int i;
                String field;
                try {
                    ObjectInput in = call.getInputStream();
                    // Argument order on the stream is object, int, object and must mirror how the
                    // caller wrote uid, the index and field.
                    uid = (String) in.readObject();
                    i = in.readInt();
                    field = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                String result3 = server.getUidLunIndexField(uid, i, field);
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject(result3);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 4:
            {
                String uid;
                try {
                    ObjectInput in = call.getInputStream();
                    uid = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                // Result goes out through writeInt as a primitive int, as the operations table
                // declares.
                int result4 = server.getUidNumLuns(uid);
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeInt(result4);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 5:
            {
                call.releaseInputStream();
                String result5 = server.getVersion();
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject(result5);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 6:
            {
                call.releaseInputStream();
                long result6 = server.refresh();
                try {
                    ObjectOutput out = call.getResultStream(true);
                    // The long from refresh is written with writeLong.
                    out.writeLong(result6);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 7:
            {
                String fieldSelector;
                String key;
                try {
                    ObjectInput in = call.getInputStream();
                    // Two String objects, read in the order removeEntries declares them: selector,
                    // then key.
                    fieldSelector = (String) in.readObject();
                    key = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                int result7 = server.removeEntries(fieldSelector, key);
                try {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeInt(result7);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 8:
            {
                String uid;
                int i;
                String field;
                String val;
                try {
                    ObjectInput in = call.getInputStream();
                    // Reads uid, an int, field and val in that order; the int between objects
                    // comes from readInt.
                    uid = (String) in.readObject();
                    i = in.readInt();
                    field = (String) in.readObject();
                    val = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.setUidLunIndexField(uid, i, field, val);
                try {
                    // Only the reply header is sent for this void setter.
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        case 9:
            {
                String dbString;
                try {
                    ObjectInput in = call.getInputStream();
                    dbString = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                // Mirrors case 0: one String argument and a void return.
                server.updateDB(dbString);
                try {
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        default:
            // A non-negative number above 9 with a valid interface hash lands here.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations() {
        // Returns a copy, keeping the static table's order, and with it the method numbering, out
        // of callers' reach.
        return operations.clone();
    }
}
