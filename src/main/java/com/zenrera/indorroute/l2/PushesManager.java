/*
 * Selects objects with pushes_enabled=1 and creates a PushesWorker for each, passing along the
 * given Semaphore.
 */
package com.zenrera.indorroute.l2;

/**
 * 
 *   рассылает пуши 
 *
 */
public class PushesManager  extends AbstractObjectManager 
{
	public PushesManager() 
	{	
		super("PushesManager");
	}
	
	@Override
	protected String objectsSelectionWhere()
	{
		return " pushes_enabled=1 ";
	}
	
	@Override
	protected AbstractObjectWorker createWorker(String objID, Semaphore syncer)
	{
		return new PushesWorker(objID, syncer);
	}
}
