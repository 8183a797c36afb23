/*
 * Runs queued Runnables one at a time, in arrival order, on a single named thread started by the
 * constructor. Producers call addToQueue, which wakes the thread; quit stops the loop and makes
 * addToQueue refuse further tasks.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class Worker implements Runnable {
    private Vector queue;
    private boolean quit;
    private Thread myThread;
    public String aName = "";

    public Worker(String inTN) {
        aName = inTN;
        quit = false;
        queue = new Vector();
        myThread = new Thread(this, aName);
        myThread.start();
    }

    /**
     * An exception from a task ends run and its thread; this starts a new thread on the same
     * queue, so pending tasks are kept. After quit, the new thread exits at once.
     */
    public synchronized void checkThreadStatus() {
        if ( myThread == null || ! myThread.isAlive() ){
            SysLog.print("Worker: ("+aName+") Thread was null or dead. Starting new Thread.");
            myThread = new Thread( this , aName);
            myThread.start();
        }
    }

    public void run() {
        while (!quit) {
            Runnable r = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    r = (Runnable) queue.elementAt(0);
                    queue.removeElementAt(0);
                } else {
                    try {
                        // An interrupt just restarts the loop, which then rechecks quit.
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Tasks run outside the queue lock, so addToQueue is not blocked while one executes.
            if (r != null) {
                if (StringUtilis.strEqual(aName, "WS-Worker")) {
                    SysLog.print("WS-Worker run. Size:" + queue.size());
                }
                r.run();
            }
        }
    }

    public boolean addToQueue(Runnable aR) {
        synchronized (queue) {
            if (!quit) {
                queue.addElement(aR);
                queue.notify();
                return true;
            }
            return false;
        }
    }

    /**
     * Tasks still queued when quit takes effect are not run, because the loop checks quit before
     * taking the next one.
     */
    public void quit() {
        synchronized (queue) {
            quit = true;
            queue.notify();
        }
    }
}
