package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.Util_Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the singleton pattern to manage a central point of contact for thread allocation of files
 * This is used to ensure that two tasks are not processing the same entity at once
 *
 * Any processors that are using this manager must use a specific entity name that is unique used in the locking/unlocking methods
 */
public class pdrLockManager
{
    private static Logger logger = LoggerFactory.getLogger(pdrLockManager.class);

    //Define objects and collections to keep track of where we are up to
    // List of threads related to the file entity that we are starting/stopping
    private volatile Map<String, pdrTaskInt> itsTaskObjects = new Hashtable<String, pdrTaskInt>();

    /**
     * Maps each entity to its owning thread; an entity is locked exactly while it has an entry
     * here. Tasks appear in itsTaskObjects only when they were added with a non-null task.
     */
    private volatile Map<String, Thread> itsLockEntities = new Hashtable<String, Thread>();

    //Define an object/property that is used to identify the target management system.
    private String itsDefaultManagementSchema;

    /**
     * Default Thread Lock Manager used to manage access to specific files by particular threads
     * <b>Note:</b> This class uses the singleton pattern
     */ 
    private pdrLockManager()
    {
    }

    /**
     * Static holder class that controls access to the singleton instance of this class
     */
    private static class SingletonHolder
    {
        /**
         * Create an instance of the class on first reference
         */ 
        private static pdrLockManager instance = new pdrLockManager();
    }

    /**
     * Return the singleton instance of the default Lock Manager
     * @return singleton instance of default Lock Manager
     */ 
    public static pdrLockManager getInstance()
    {
        return SingletonHolder.instance;
    }
    
    public String getDefaultManagementSchema()
    {
        return itsDefaultManagementSchema;
    }
    
    public void setDefaultManagementSchema(String schema)
    {
        itsDefaultManagementSchema = schema;
    }

    /**
     * Add a thread which is using the entity to the lock manager, provided there is not another thread from that data area inside
     * @param entity - datafile/folder or queue against which the thread wants access
     * @param thread - thread which wants exclusive access to the entity
     * @return true if thread added, otherwise false if one from that datafile is already in the system
     */
    public synchronized boolean addTask(String entity, Thread thread)
    {
        // Thread-only lock: no priority checks are made and no task is recorded.
        return addTask(entity, null, thread);
    }
    
    /**
     * Add a task which is using the entity to the lock manager, provided there is not another task from that data area inside
     * @param entity - datafile/folder or queue against which the thread wants access
     * @param thread - thread which wants exclusive access to the entity
     * @return true if task added, otherwise false if one from that datafile is already in the system
     */
    public synchronized boolean addTask(String entity, pdrTaskInt task, Thread thread)
    {
        Util_Logger.debug(logger,"Lock Manager request for exclusive lock on " + entity);        
        boolean addRec = false;
        synchronized(itsLockEntities)
        {
            synchronized(itsTaskObjects)
            {
                // An entity that is already held is refused whatever the priority, even when the
                // same thread asks again.
                if (itsLockEntities.get(entity)==null)
                {
                    if (task==null)
                    {
                        itsLockEntities.put(entity, thread);
                        addRec=true;
                    }
                    else
                    {
                        addRec=true;
                        // Interrogate the other tasks to determine if it is valid to attach the current task
                        for (pdrTaskInt tempTask : itsTaskObjects.values())
                        {
                            // A lower number means a higher priority. A task is refused if any
                            // running task has a strictly smaller value, so equal priorities may
                            // run together. For example, with priority 1 running, a new priority 2
                            // is refused, while a new 1 or 0 is admitted.
                            if (tempTask.getPriority()<task.getPriority())
                            { // A higher priority task is executing, so cannot commence the lower priority one
                                Util_Logger.debug(logger, "Lock Manager does not allow a priority " 
                                    + task.getPriority() 
                                    + " task (" 
                                    + task.getFilename() 
                                    + ") to start if a priority " + tempTask.getPriority() + " (" + tempTask.getFilename() + ") task is being processed");
                                addRec = false;
                            }
                        }
                        //If fits the criteria
                        if (addRec)
                        {
                            itsLockEntities.put(entity, thread);
                            itsTaskObjects.put(entity, task);
                            // Every other running task with a larger number is asked to yield
                            // through setIsPriorityBumping; it keeps its lock until it releases
                            // the lock itself.
                            for (String lEntity : itsTaskObjects.keySet())
                            {
                                if (!lEntity.equalsIgnoreCase(entity))
                                {
                                    pdrTaskInt tempTask = itsTaskObjects.get(lEntity);
                                    if (tempTask.getPriority()>task.getPriority())
                                    { // We just started a higher priority task while a lower priority one is going, so bump the lower one out
                                        Util_Logger.debug(logger, "Lock Manager sending bump signal to low priority task " + tempTask.getFilename());        
                                        tempTask.setIsPriorityBumping(true);
                                    }
                                }
                            }
                            // Resets the flags in case this task object was bumped or allocated in
                            // an earlier run.
                            task.setIsAllocated(true);
                            task.setIsPriorityBumped(false);
                            task.setIsPriorityBumping(false);
                        }
                    }
                }
            }
        }
        Util_Logger.debug(logger,"Lock Manager contains " + itsLockEntities.size() + " entries");
        return addRec;
    }

    /**
     * Remove a task from the ready queue
     * @param entity - datafile/folder or task against which the thread wants access    	 */
     public synchronized void deleteTask(String entity) 
     {
         synchronized(itsTaskObjects)
         {
             synchronized(itsLockEntities)
             {
                 //Try to set the allocation status to false in case there are other threads waiting 
                 pdrTaskInt task = itsTaskObjects.get(entity);
                 if (task!=null)
                 {
                     // The flag is cleared before removal, so any holder of the task object sees
                     // that it is no longer allocated.
                     task.setIsAllocated(false);
                 }
                 itsTaskObjects.remove(entity);
                 // Removing an entity that is not held does nothing.
                 itsLockEntities.remove(entity);
             }
         }
     }

     /**
      * Remove any tasks belonging to a particular thread from the ready queue if it may be dead
      * @param thread - information identifying a particular thread
      */
    public synchronized void cleanQueue(Thread thread)
    {
        // Matches by thread name, not identity, so locks held by any thread with the same name are
        // released. This object's monitor is taken first, as in addTask and deleteTask, so the
        // three locks are always taken in the same order.
        synchronized(itsTaskObjects)
        {
            synchronized(itsLockEntities)
            {
                // Iterate over a copy as deleteTask removes entries from the map
                for (String process : new ArrayList<String>(itsLockEntities.keySet()))
                {
                    if (itsLockEntities.get(process).getName().equalsIgnoreCase(thread.getName()))
                    {
                        // deleteTask re-enters this object's monitor and the two map monitors
                        // already held here.
                        deleteTask(process);
                        Util_Logger.warning(logger, "Removing file " + process + " from lock manager due to dead thread " + thread.getName(), null);
                    }
                }
            }
        }
    }

}
