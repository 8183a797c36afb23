/*
 * Presents several card readers as one, picking whichever works with the device plugged into the
 * audio jack. init registers for headset plug broadcasts; on plug, readers are tried round-robin
 * from the index saved at the last successful connection, and if none initialises, auto
 * configuration runs on one reader at a time as connect timeouts arrive. Each child gets a
 * listener that forwards its events to this reader's listener, rescaling progress and turning a
 * connect timeout during a swipe into a swipe timeout. The broadcast receiver and the child
 * callbacks share the current index, the attempt counter and two phase flags.
 */
package com.bradetia.sb.cardreader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;

import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.util.ArrayList;
import java.util.List;

public class CombinedCardReader extends CardReader
{
    private static final String PREF_NAME = "CombinedCardReader";
    private static final String PREF_KEY_LAST_SUCCESSFUL_READER_INDEX = "com.bradetia.sb.cardreader.CombinedCardReader.PREF_KEY_LAST_SUCCESSFUL_READER_INDEX";
    private List<CardReader> _cardReaders = new ArrayList<>();
    private int _currentCardReaderIndex = 0;
    /**
     * Readers tried in the current phase; a phase ends once this reaches the reader count.
     */
    private int _atemptCount = 0;
    /**
     * True once no reader initialised and readers are auto configured one by one instead.
     */
    private boolean _autoConfigurationStarted = false;
    /**
     * Set while a swipe is pending, so that a connect timeout is reported as a swipe timeout.
     */
    private boolean _cardSwipeStarted = false;

    public CombinedCardReader( Context context, List<CardReader> cardReaders )
    {
        super( context );
        // The caller's list is used as given; it must hold at least one reader, since the plug
        // handler indexes into it after its retry loop.
        _cardReaders = cardReaders;
        for ( CardReader cardReader : _cardReaders )
        {
            cardReader.setListener( new CardReaderListener()
            {
                @Override
                public void onAutoConfigurationUpdate( int progress )
                {
                    // Each attempt gets its own band of 50 and the child's progress is halved:
                    // attempt 1 at progress 40 reports 50 + 20 = 70.
                    CombinedCardReader.this.notifyAutoConfigurationUpdate( _atemptCount * 50 + progress / 2 );
                }

                @Override
                public void onCardReaderConnecting()
                {
                    CombinedCardReader.this.notifyCardReaderConnecting();
                }

                @Override
                public void onCardReaderConnectTimeout()
                {
                    // During a swipe a timeout only ends the swipe; no reader switching happens.
                    if ( _cardSwipeStarted )
                    {
                        _cardSwipeStarted = false;
                        notifyCardReaderSwipeTimeout();
                    }
                    else
                    {
                        _cardReaders.get( _currentCardReaderIndex ).release();
                        // Init phase: count this attempt, move to the next reader (wrapping to 0)
                        // and keep trying init while attempts remain; a success returns and waits
                        // for that reader's connection.
                        if ( !_autoConfigurationStarted )
                        {
                            _atemptCount++;
                            if ( _atemptCount < _cardReaders.size() )
                            {
                                _cardReaders.get( _currentCardReaderIndex ).release();
                                if ( _currentCardReaderIndex + 1 < _cardReaders.size() )
                                {
                                    _currentCardReaderIndex++;
                                }
                                else
                                {
                                    _currentCardReaderIndex = 0;
                                }
                                // Example with 2 readers: reader 0 initialised at count 0 and then
                                // timed out, so the count is 1, reader 1 is tried once, and if it
                                // fails the index wraps to 0 and auto configuration starts there.
                                while ( _atemptCount < _cardReaders.size() )
                                {
                                    if ( initCurrentCardReader() )
                                    {
                                        return;
                                    }
                                    _cardReaders.get( _currentCardReaderIndex ).release();
                                    if ( _currentCardReaderIndex + 1 < _cardReaders.size() )
                                    {
                                        _currentCardReaderIndex++;
                                    }
                                    else
                                    {
                                        _currentCardReaderIndex = 0;
                                    }
                                    _atemptCount++;
                                }
                                // All readers failed init: the count restarts for the auto
                                // configuration phase, whose later timeouts reach the branch
                                // below.
                                _atemptCount = 0;

                                _autoConfigurationStarted = true;
                                initCurrentCardReader();
                                _cardReaders.get( _currentCardReaderIndex ).initAutoConfiguration();
                            }
                            else
                            {
                                notifyCardReaderConnectTimeout();
                            }
                        }
                        else
                        {
                            // Auto configuration phase: each timeout moves auto configuration to
                            // the next reader, and only after every reader has timed out once is
                            // the connect timeout reported.
                            _atemptCount++;
                            if ( _atemptCount < _cardReaders.size() )
                            {
                                if ( _currentCardReaderIndex + 1 < _cardReaders.size() )
                                {
                                    _currentCardReaderIndex++;
                                }
                                else
                                {
                                    _currentCardReaderIndex = 0;
                                }
                                _autoConfigurationStarted = true;
                                initCurrentCardReader();
                                _cardReaders.get( _currentCardReaderIndex ).initAutoConfiguration();
                            }
                            else
                            {
                                notifyCardReaderConnectTimeout();
                            }
                        }
                    }
                }

                @Override
                public void onCardReaderConnected()
                {
                    // commit writes synchronously, so the index is saved before listeners hear of
                    // the connection, and the next plug starts with this reader.
                    getContext().getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE ).edit().putInt( PREF_KEY_LAST_SUCCESSFUL_READER_INDEX, _currentCardReaderIndex ).commit();
                    CombinedCardReader.this.notifyCardReaderConnected();
                }

                // Child disconnections are not forwarded; the disconnect is reported from the
                // unplug broadcast instead.
                @Override
                public void onCardReaderDisconnected()
                {

                }

                @Override
                public void onCardReaderSwipeReady()
                {
                    CombinedCardReader.this.notifyCardReaderSwipeReady();
                }

                @Override
                public void onCardReaderProcecesingSwipe()
                {
                    CombinedCardReader.this.notifyCardReaderProccesingSwipe();
                }

                @Override
                public void onCardReaderSwipeCompleted( byte status, byte[] rawData )
                {
                    CombinedCardReader.this.notifyCardReaderSwipeCompleted( status, rawData );
                }

                // Child swipe timeouts are not forwarded; swipe timeouts reach the listener only
                // through the connect-timeout path above.
                @Override
                public void onCardReaderSwipeTimeout()
                {

                }

                @Override
                public void onPermissionNeeded()
                {

                }
            } );
        }
    }

    private boolean initCurrentCardReader()
    {
        return _cardReaders.get( _currentCardReaderIndex ).init();
    }

    private BroadcastReceiver _headsetChangeReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            SysLog.print( CombinedCardReader.class.getSimpleName() + " headsetChangeReciever " + intent.getIntExtra( "state", 666 ) );
            // RECORD_AUDIO must be granted before any reader is touched; otherwise only
            // onPermissionNeeded is raised.
            boolean perms = ContextCompat.checkSelfPermission( CoreApplication.get(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED;
            // The headset plug broadcast's state extra is 1 when a device is plugged in and 0 when
            // it is removed.
            if ( intent.getIntExtra( "state", 0 ) == 1 )
            {
                if ( perms )
                {
                    notifyCardReaderConnecting();
                    _autoConfigurationStarted = false;
                    // Start from the last reader that connected, defaulting to index 0.
                    _currentCardReaderIndex = getContext().getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE ).getInt( PREF_KEY_LAST_SUCCESSFUL_READER_INDEX, 0 );
                    _atemptCount = 0;
                    // One round-robin pass over all readers: with 3 readers and saved index 2 it
                    // tries 2, 0, 1, and after three failures the index has wrapped back to 2.
                    while ( _atemptCount < _cardReaders.size() )
                    {
                        if ( initCurrentCardReader() )
                        {
                            return;
                        }
                        _cardReaders.get( _currentCardReaderIndex ).release();
                        if ( _currentCardReaderIndex + 1 < _cardReaders.size() )
                        {
                            _currentCardReaderIndex++;
                        }
                        else
                        {
                            _currentCardReaderIndex = 0;
                        }
                        _atemptCount++;
                    }
                    _cardReaders.get( _currentCardReaderIndex ).release();

                    // Auto configuration therefore begins on the saved reader, with the attempt
                    // count restarted for that phase.
                    _autoConfigurationStarted = true;
                    _atemptCount = 0;
                    initCurrentCardReader();
                    _cardReaders.get( _currentCardReaderIndex ).initAutoConfiguration();
                }
                else
                {
                    notifyPermissionNeeded();
                }
            }
            else
            {
                // Unplugging clears any pending swipe and releases every reader before the
                // disconnect is reported.
                _cardSwipeStarted = false;
                for ( CardReader cardReader : _cardReaders )
                {
                    cardReader.release();
                }

                CombinedCardReader.this.notifyCardReaderDisconnected();
            }
        }
    };

    @Override
    public boolean init()
    {
        AudioManager am = (AudioManager) getContext().getSystemService( Context.AUDIO_SERVICE );
        IntentFilter iFilter = new IntentFilter( Intent.ACTION_HEADSET_PLUG );
        // Only registers for plug broadcasts and always returns true; reader selection happens
        // when a plug broadcast arrives.
        getContext().registerReceiver( _headsetChangeReciever, iFilter );

        return true;
    }

    @Override
    public void release()
    {
        // unregisterReceiver throws when the receiver is not registered, for example if release
        // runs without init or runs twice; that exception is ignored so the readers are still
        // released.
        try
        {
            getContext().unregisterReceiver( _headsetChangeReciever );
        }
        catch ( Exception e )
        {

        }
        for ( CardReader cardReader : _cardReaders )
        {
            cardReader.release();
        }
    }

    @Override
    public void initCardSwipe()
    {
        _cardSwipeStarted = true;
        // Acts on whichever reader the last plug or timeout handling selected.
        _cardReaders.get( _currentCardReaderIndex ).initCardSwipe();
    }

    @Override
    public void cancelCardSwipe()
    {
        _cardSwipeStarted = false;
        _cardReaders.get( _currentCardReaderIndex ).cancelCardSwipe();
    }

    @Override
    public boolean initAutoConfiguration()
    {
        return _cardReaders.get( _currentCardReaderIndex ).initAutoConfiguration();
    }
}
