/*
 * Background daemon worker that checks whether host logical units can reach a SCSI target and
 * records the answer. addTarget queues a job and wakes the worker. run takes jobs oldest first and
 * sleeps on this object when the queue is empty. Each check writes "Y" or "N" as a stored
 * attribute on the HostLogicalUnit and into the LogicalUnit's "reachable" field.
 */
package com.hp.PanDevice.DeviceDB;

import com.hp.HpSanDev.SanDevice.CTarget;
import com.hp.PanUtils.CheckTarget;
import com.hp.PanUtils.GTrace;
import com.hp.clay.StorableAttribute;
import com.hp.sanmgr.model.HostLogicalUnit;

import java.rmi.RemoteException;
import java.util.LinkedList;

public class TargetThread implements Runnable
{
	/**
	 * The thread is started in the constructor, so the worker runs as soon as a TargetThread
	 * exists.
	 */
	private Thread T = new Thread(this, "TargetChecker");
	private LinkedList workToDo;
	
	TargetThread()
	{
		synchronized(this)
		{
			T.setDaemon(true);
			T.setPriority(3);
			workToDo = new LinkedList();
			T.start();
		}
	}
	
	void addTarget(HostLogicalUnit hlu, LogicalUnit lu, String host)
	{
		GTrace.trace(this, 32, "addTarget:" + lu);
		Work w = new Work();
		w.hlu = hlu;
		w.lu = lu;
		w.host = host;
		synchronized(workToDo) {
			// Jobs go in at the front and run removes from the back, so targets are checked in
			// arrival order.
			workToDo.addFirst(w);
		}
		synchronized(this) {
			this.notify();
		}
	}
	
	private class Work
	{
		HostLogicalUnit hlu;
		LogicalUnit lu;
		String host;
	}
	
	private boolean hasWork()
	{
		boolean work = false;
		synchronized(workToDo) {
			if (workToDo.size() > 0) work = true;
		}
		return work;
	}
	
	public void run()
	{
		while (true) {
			try {
				if (hasWork()) {
					Work w;
					synchronized(workToDo) {
						w = (Work) workToDo.removeLast();
					}
					checkTarget(w);
				} else {
					synchronized(this) {
						// hasWork is checked again while holding this object's lock, so a notify
						// sent by addTarget after the first check is not lost.
						if (!hasWork()) this.wait();
					}
				}
			} catch (InterruptedException e) {
				GTrace.trace(e, this, 268435488, "Thread interrupted");
				break;
			}
		}
	}
		
	private void checkTarget(Work w)
	{
		GTrace.trace(this, 32, "checkTarget(" + w.lu);
						
		String acc = "Y";

		try {
			String devFile = w.hlu.getDeviceFile();
						
			CTarget t = new CTarget("SCSI",devFile, w.host);
			CheckTarget ct = new CheckTarget(t);
			ct.validateTargets();                     
			if(ct.getGoodTargets().getCount()==0) {
				acc = "N";
			} else {
				acc = "Y";
			}
			
		} catch (RemoteException re) {
			// When the check throws RemoteException, acc keeps its initial "Y" and the unit is
			// still marked reachable.
			GTrace.trace(re,SAMServer.class,536870944,"Error while Checking Target");
		}
		
		GTrace.trace(this, 32, "marking:" + acc );
		StorableAttribute sa = new StorableAttribute(SAMServer.REACHABLE_KEY, acc);
		w.hlu.addAttribute(sa);
		w.hlu.store();
		
		w.lu.setField("reachable", acc);
	}
	
}
