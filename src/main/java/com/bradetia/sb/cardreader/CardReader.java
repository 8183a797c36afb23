/*
 * Base for card swipe readers: subclasses implement connection, swipe and auto configuration, and
 * report what happens through the protected notify methods, which forward to one
 * CardReaderListener. Each notify call is dropped when no listener is set, so events raised before
 * setListener are lost. A later setListener replaces the earlier listener rather than adding a
 * second one.
 */
package com.bradetia.sb.cardreader;

import android.content.Context;

public abstract class CardReader
{
    private Context _context = null;
    /**
     * The single receiver of all events; null until setListener is called.
     */
    private CardReaderListener _listener = null;

    public CardReader( Context context )
    {
        _context = context;
    }

    public Context getContext()
    {
        return _context;
    }

    public void setListener( CardReaderListener listener )
    {
        _listener = listener;
    }

    /**
     * Listener to notify events during cards swipe
     */
    public static interface CardReaderListener
    {
        void onCardReaderConnecting();

        void onAutoConfigurationUpdate( int progress );

        void onCardReaderConnectTimeout();

        void onCardReaderConnected();

        void onCardReaderDisconnected();

        void onCardReaderSwipeReady();

        void onCardReaderProcecesingSwipe();

        /**
         * status is the value a subclass passes to notifyCardReaderSwipeCompleted as type,
         * together with the raw swipe bytes.
         */
        void onCardReaderSwipeCompleted( byte status, byte[] rawData );

        void onCardReaderSwipeTimeout();

        void onPermissionNeeded();
    }

    /**
     * Initialize card reader.
     * This method must be implemented and must be used for any card reader initialization.
     *
     * @return - it returns true if initialization is successful otherwise it return false.
     */
    public abstract boolean init();

    /**
     * CombinedCardReader calls this after a failed init as well as on unplug, so it may run on a
     * reader that never initialised.
     */
    public abstract void release();

    /**
     * Begins a swipe; results reach the listener only through the notify methods.
     */
    public abstract void initCardSwipe();

    public abstract void cancelCardSwipe();

    /**
     * CombinedCardReader falls back to this when no reader's init succeeds, and rescales the
     * progress reported through notifyAutoConfigurationUpdate.
     */
    public abstract boolean initAutoConfiguration();

    protected void notifyCardReaderConnecting()
    {
        // Every notify method uses this same guard: with no listener the event is simply dropped.
        if ( _listener != null )
        {
            _listener.onCardReaderConnecting();
        }
    }

    protected void notifyCardReaderConnectTimeout()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderConnectTimeout();
        }
    }

    protected void notifyCardReaderConnected()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderConnected();
        }
    }

    protected void notifyCardReaderDisconnected()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderDisconnected();
        }
    }

    protected void notifyCardReaderSwipeReady()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderSwipeReady();
        }
    }

    protected void notifyCardReaderProccesingSwipe()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderProcecesingSwipe();
        }
    }

    protected void notifyCardReaderSwipeCompleted( byte type, byte[] rawData )
    {
        if ( _listener != null )
        {
            _listener.onCardReaderSwipeCompleted( type, rawData );
        }
    }

    protected void notifyAutoConfigurationUpdate( int progress )
    {
        if ( _listener != null )
        {
            _listener.onAutoConfigurationUpdate( progress );
        }
    }

    protected void notifyCardReaderSwipeTimeout()
    {
        if ( _listener != null )
        {
            _listener.onCardReaderSwipeTimeout();
        }
    }

    protected void notifyPermissionNeeded()
    {
        if ( _listener != null )
        {
            _listener.onPermissionNeeded();
        }
    }
}
