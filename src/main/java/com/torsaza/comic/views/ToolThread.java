/*
 * Thread that runs one ThreadFunction, handing it the notify handler, a probe for the quit flag
 * and its own thread id, and records its status as PAUSE, then RUNNING, then QUIT.
 */
package com.torsaza.comic.views;

import android.os.Handler;

public class ToolThread extends Thread {
    public enum THREAD_STATUS {PAUSE, RUNNING, QUIT}

    /**
     * Stays null when the constructor is given no handler.
     */
    public Handler notifyHandler = null;
    /**
     * Set by quit from another thread and read through the probe; the function must poll it, since
     * nothing here interrupts the thread.
     */
    public Boolean m_isQuit = false;
    public ThreadFunction m_fun = null;
    private THREAD_STATUS status;

    public interface ThreadQuit {
        boolean needToQuit();
    }

    public interface ThreadFunction {
        void act(Handler notify, ThreadQuit isquit, long tid);
    }

    public ToolThread(ThreadFunction fun, Handler _notifyHandler) {
        if (_notifyHandler != null) {
            notifyHandler = _notifyHandler;
        }
        m_fun = fun;
        status = THREAD_STATUS.PAUSE;
    }

    private void setStatus(THREAD_STATUS status) {
        this.status = status;
    }

    @Override
    public void run() {
        setStatus(THREAD_STATUS.RUNNING);
        if (m_fun != null) {
            m_fun.act(notifyHandler, new ThreadQuit() {

                @Override
                public boolean needToQuit() {
                    return haveToQuit();
                }
            }, getId());
        }
        setStatus(THREAD_STATUS.QUIT);
    }

    public void quit(Boolean isquit) {
        m_isQuit = isquit;
    }

    public Boolean haveToQuit() {

        return m_isQuit;
    }


}
