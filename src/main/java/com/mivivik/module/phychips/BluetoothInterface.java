/*
 * Manages one RFCOMM serial link to a Bluetooth device and turns its incoming byte stream into
 * checked frames for a BTProtocol. connect() resets any earlier session and starts a
 * ConnectionThread, which opens the socket off the caller's thread and posts message 2 (success)
 * or 1 (failure) to EventHandler. handleEvent then starts a CommunicationThread on that socket and
 * sends the device name and address to the parser handler. The reader first discards input until
 * the line is quiet for 100 ms. It then checks frames either one per read (parsePackets) or by
 * scanning (assemblePackets), chosen by protocol.mEnableNoAck, and passes valid frames to
 * PacketAnalyzer, which calls into the protocol at once on the same thread.
 */
package com.mivivik.module.phychips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivivik.module.LogUtil;
import com.mivivik.module.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State is a plain int guarded by this object's monitor: reset and disconnect set 0, and connect
 * sets 2 as soon as the connecting thread starts. Every change goes through setState so the parser
 * handler sees it.
 */
class BluetoothInterface {
    private static final String logTag = BluetoothInterface.class.getSimpleName();
    /**
     * Used only when creating the insecure RFCOMM socket in ConnectionThread.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Receives parsed frames and key events; its mEnableNoAck flag picks which parser the read
     * loop uses, and reset() clears that flag.
     */
    private BTProtocol protocol;
    /**
     * Parser handler that receives every status message this class posts: 1 for a state change,
     * plus 4, 5, 6 and 7.
     */
    private Handler handler;
    private ConnectionThread connectionThread;
    private CommunicationThread communicationThread;
    private int state = 0;
    /**
     * Previous state, sent as arg2 of message 1 so the listener can see both ends of a transition.
     */
    private int lastState = 0;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this object; that thread must have a Looper. It holds this object only through a
     * WeakReference.
     */
    private final EventHandler eventHandler = new EventHandler(this);
    /**
     * Built the same way as eventHandler; messages sent to it are passed to writeMessage on that
     * Looper thread.
     */
    private final BluetoothInterface.WriteHandler writeHandler = new WriteHandler(this);

    BluetoothInterface(BTProtocol protocol, Handler parserHandler) {
        LogUtil.log(Log.DEBUG, true, logTag,"BluetoothInterface");

        this.protocol = protocol;
        handler = parserHandler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Does nothing when the state is unchanged, so listeners see only real transitions. For
     * example, going from 2 to 0 posts message 1 with arg1 = 0 and arg2 = 2.
     */
    private synchronized void setState(int newState) {
        LogUtil.log(Log.DEBUG, true, logTag, "setState");
        if (state == newState) {
            return;
        }
        lastState = state;
        state = newState;
        LogUtil.log(Log.DEBUG, true, logTag, "setState changed " + lastState + " -> " + state);
        handler.obtainMessage(1, state, lastState).sendToTarget();
    }

    protected final synchronized int getState() {
        LogUtil.log(Log.DEBUG, true, logTag,"getState");
        return state;
    }

    /**
     * The state is already 0 when lostConnection runs here, so it posts message 7 rather than 5
     * and then resets a second time.
     */
    protected final synchronized void disconnect() {
        LogUtil.log(Log.DEBUG, true, logTag, "disconnect");
        cancelCommunicationThread();
        cancelConnectionThread();
        setState(0);
        lostConnection();
    }

    /**
     * The communication thread is stopped first, because its running flag must be false before the
     * socket closes; otherwise the read error would call lostConnection. The no-ack flag is
     * cleared so the next session starts in the parsePackets mode.
     */
    protected final synchronized void reset() {
        LogUtil.log(Log.DEBUG, true, logTag, "reset");
        cancelCommunicationThread();
        cancelConnectionThread();
        setState(0);
        protocol.mEnableNoAck = false;
    }

    /**
     * Closing the socket makes a connect() still blocked in ConnectionThread.run fail, and that
     * thread then posts failure message 1.
     */
    private void cancelConnectionThread() {
        LogUtil.log(Log.DEBUG, true, logTag, "killConnectionThread");
        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    /**
     * cancel sets running to false and closes both streams, so a read blocked in run() throws and
     * the loop exits without calling lostConnection.
     */
    private void cancelCommunicationThread() {
        LogUtil.log(Log.DEBUG, true, logTag, "killCommunicationThread");
        if (communicationThread != null) {
            communicationThread.cancel();
            communicationThread = null;
        }
    }

    /**
     * Holds the monitor for the whole sequence, so a concurrent write() or disconnect() cannot run
     * between the reset and the start of the new thread. State 2 is set as soon as the attempt
     * starts, before the socket is open.
     */
    protected final synchronized void connect(BluetoothDevice device) {
        LogUtil.log(Log.DEBUG, true, logTag, "connect");
        reset();
        connectionThread = new ConnectionThread(device);
        connectionThread.setName("ConnectionThread");
        connectionThread.start();
        setState(2);
    }

    /**
     * Runs on eventHandler's Looper thread. Message 1 resets and tells the parser handler 6.
     * Message 2 is ignored if a reset has already dropped connectionThread in the meantime;
     * otherwise it starts reading on the now-open socket.
     */
    public final void handleEvent(Message event) {
        switch(event.what) {
        case 1:
            reset();
            handler.obtainMessage(6).sendToTarget();
            break;
        case 2:
            if (connectionThread == null) {
                break;
            }
            communicationThread = new CommunicationThread(connectionThread.getSocket(), false);
            // 10 is Thread.MAX_PRIORITY, so the read loop is favoured over other app threads.
            communicationThread.setPriority(10);
            communicationThread.setName("CommunicationThread");
            communicationThread.start();
            // State is normally already 2 from connect(), in which case setState returns without
            // posting, and message 4 is the only notice of success.
            setState(2);
            Message msg = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            BluetoothDevice device = connectionThread.getDevice();
            bundle.putString("device_name", device.getName());
            bundle.putString("device_addr", device.getAddress());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Does not send bytes to the device. It hands writeMsg.obj, which must be a byte[], to the
     * analyzer as a frame of type writeMsg.what, so it is dispatched exactly like received data.
     * Without a communication thread or analyzer, the message is dropped.
     */
    public final void writeMessage(Message writeMsg) {
        if(writeMsg != null) {
            if(communicationThread != null) {
                if(communicationThread.analyzer != null) {
                    communicationThread.analyzer.enqueue(writeMsg.what, (byte[])writeMsg.obj);
                }
            }
        }
    }

    /**
     * Sends only while the state is 2 and a communication thread exists; otherwise the bytes are
     * dropped. Holding the monitor during the blocking stream write makes connect, reset and
     * disconnect wait until it returns.
     */
    protected final void write(byte[] out) {
        synchronized (this) {
            if(state != 2 || communicationThread == null) {
                return;
            }
            communicationThread.write(out);
        }
    }

    /**
     * Posts 5 when a live state drops to 0, or 7 if the state was already 0. Either way it clears
     * buffered frames and resets. It is called from the reader and writer threads on I/O errors.
     */
    protected final void lostConnection() {
        LogUtil.log(Log.DEBUG, true, logTag, "lostConnnection");
        if (getState() != 0) {
            setState(0);
            if (handler != null) {
                handler.obtainMessage(5).sendToTarget();
            }
        } else if(handler != null) {
            handler.obtainMessage(7).sendToTarget();
        }

        // Buffered partial frames and queued entries are cleared before reset() sets
        // communicationThread to null.
        if(communicationThread != null) {
            communicationThread.clearCollections();
        }
        reset();
    }

    /** Queued packet: message type and a copy of its bytes. */
    private static final class PacketEntry {
        int type;
        byte[] payload;
    }

    /**
     * Lets other threads feed frames into the analyzer via sendMessage; the weak reference keeps
     * queued messages from holding this interface alive.
     */
    final static class WriteHandler extends Handler {
        private WeakReference<BluetoothInterface> bluetoothRef;

        public WriteHandler(BluetoothInterface bluetooth) {
            this.bluetoothRef = new WeakReference<>(bluetooth);
        }

        @Override
        public final void handleMessage(Message msg) {
            BluetoothInterface class_bluetooth = this.bluetoothRef.get();
            if (class_bluetooth != null) {
                class_bluetooth.writeMessage(msg);
            }
        }
    }

    /**
     * Moves the ConnectionThread's result onto this Handler's Looper thread, so handleEvent
     * creates the reader thread there rather than on the thread that just connected.
     */
    final static class EventHandler extends Handler {
        private final WeakReference<BluetoothInterface> bluetoothRef;

        EventHandler(BluetoothInterface bluetooth) {
            this.bluetoothRef = new WeakReference<>(bluetooth);
        }

        @Override
        public final void handleMessage(Message event) {
            BluetoothInterface class_bluetooth = this.bluetoothRef.get();
            if (class_bluetooth != null) {
                class_bluetooth.handleEvent(event);
            }
        }
    }

    /**
     * Inner class, so it reads the outer adapter and eventHandler directly through owner.
     */
    final class ConnectionThread extends Thread {
        private BluetoothInterface owner = BluetoothInterface.this;
        private BluetoothSocket socket;
        private BluetoothDevice device;

        /**
         * If socket creation throws, socket stays null and run() reports failure instead of
         * connecting.
         */
        public ConnectionThread(BluetoothDevice device) {
            LogUtil.log(Log.DEBUG, true, logTag, "ConnectionThread");
            this.device = device;

            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException ex) {
                LogUtil.log(0, true, logTag, "ConnectionThread init failed");
                ex.printStackTrace();
            }
        }

        @Override
        public final void run() {
            LogUtil.log(Log.DEBUG, true, logTag, "ConnectionThread run");
            // Discovery is cancelled first because an ongoing device scan slows or disrupts RFCOMM
            // connections.
            owner.bluetoothAdapter.cancelDiscovery();
            if (socket == null) {
                notifyFailure();
                return;
            }

            try {
                // Blocks until the link is up or fails; cancel() closing the socket from another
                // thread also ends it here with an IOException.
                socket.connect();
            } catch (IOException ex) {
                notifyFailure();
                return;
            }

            // 커넥션 성공
            if (socket != null) {
                // Re-checks the socket because cancel() may have nulled it after connect()
                // returned; in that case no success is posted.
                owner.eventHandler.obtainMessage(2).sendToTarget();
            }
        }

        public final void cancel() {
            LogUtil.log(Log.DEBUG, true, logTag, "ConnectionThread cancel");
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                LogUtil.log(0, true, logTag, "ConnectionThread cancel IOException");
            }
        }

        /**
         * Posts message 1, which handleEvent turns into reset() and message 6 to the parser
         * handler.
         */
        private void notifyFailure() {
            owner.eventHandler.obtainMessage(1).sendToTarget();
        }

        protected final BluetoothSocket getSocket() {
            return socket;
        }

        protected final BluetoothDevice getDevice() {
            return device;
        }
    }

    /**
     * Owns the socket streams: it reads into readBuffer, joins split frames through pendingPackets
     * and hands complete frames to its PacketAnalyzer.
     */
    public class CommunicationThread extends Thread {
        private BluetoothInterface getOuterInterface() {
            return BluetoothInterface.this;
        }

        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private final Object writeLock = new Object();
        private byte[] readBuffer;
        /**
         * Written by cancel() on another thread, hence volatile; the read loops check it on every
         * pass.
         */
        private volatile boolean running;
        protected PacketAnalyzer analyzer;
        /**
         * Holds bytes from earlier reads that did not yet form a complete frame; the parser puts
         * them in front of the next read.
         */
        private CopyOnWriteArrayList<byte[]> pendingPackets;

        /**
         * Set to true before each drain loop and cleared by the flush timer's thread once 100 ms
         * pass with no new data.
         */
        volatile boolean reading ;
        private Timer flushTimer;

        private TimerTask flushTask;

        /**
         * If the streams cannot be obtained, lostConnection runs while this thread is still being
         * built, and the outer reset stops whatever communication thread was registered before.
         */
        public CommunicationThread(BluetoothSocket socket, boolean isConnector) {
            LogUtil.log(Log.DEBUG, true, logTag,"CommunicationThread");

            this.socket = socket;
            readBuffer = new byte[4096];
            running = false;
            pendingPackets = new CopyOnWriteArrayList<byte[]>();

            analyzer = new PacketAnalyzer();
            clearCollections();

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                LogUtil.log(0, true, logTag,"CommunicationThread IOException");
                // inputStream then stays null, so run() fails on its first available() call and
                // reaches the IOException path.
                lostConnection();
            }
        }

        @Override
        public void run() {
            LogUtil.log(Log.DEBUG, true, logTag, "CommunicationThread run");
            int readBytes = 0;
            clearCollections();

            reading = true;

            running = true;
            scheduleFlush();

            // Discard incoming bytes until the line stays quiet for the flush delay
            try {
                // Polls available() without sleeping, so this loop keeps a core busy until the
                // timer fires. Bytes read here are dropped, not added to pendingPackets.
                while (reading && running) {
                    if(inputStream.available() > 0) {
                        readBytes = inputStream.read(readBuffer);
                        scheduleFlush();
                    }
                }
            } catch (IOException e) {
                if (running) {
                    lostConnection();
                }
                return;
            }

            // Both buffers are 4096 bytes, so one read always fits; packetData gets a copy because
            // parsing may keep a reference to the bytes.
            byte[] packetData = new byte[4096];
            while(running) {
                try {
                    readBytes = inputStream.read(readBuffer);

                    if (readBytes > 0) {
                        System.arraycopy(readBuffer, 0, packetData, 0, readBytes);
                        Utils.printReadByte(packetData, readBytes);

                        // With no-ack off, each read must start with a frame header and hold
                        // exactly one frame. With no-ack on, frames may sit anywhere in the data
                        // and several may arrive in one read.
                        if (protocol.mEnableNoAck == false) {
                            // A negative result here is only a checksum failure. The reader drains
                            // until the line is quiet for 100 ms and then calls setAckMode(false),
                            // dropping whatever partial data was in flight.
                            if (this.parsePackets(packetData, readBytes) < 0) {
                                reading = true;
                                scheduleFlush();
                                while (reading && running) {
                                    if (inputStream.available() > 0) {
                                        scheduleFlush();
                                        readBytes = inputStream.read(readBuffer);
                                    }
                                }
                                protocol.setAckMode(false);
                            }
                            continue;
                        } else if (this.assemblePackets(packetData, readBytes) < 0) {
                            reading = true;
                            scheduleFlush();
                            while (reading && running) {
                                if (inputStream.available() > 0) {
                                    scheduleFlush();
                                    readBytes = inputStream.read(readBuffer);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    if (running) {
                        lostConnection();
                    }
                    break;
                }
            }

            if(analyzer != null) {
                LogUtil.log(Log.DEBUG, true, logTag, "PacketAnalyzerThread cancel");
            }
            // Runs after cancel or a read error ends the loop; the analyzer is then set to null,
            // so later writeMessage calls are dropped.
            clearCollections();
            analyzer = null;
        }

        /**
         * Each call cancels the previous Timer, which also ends its thread, and starts a new
         * Timer. reading therefore turns false only 100 ms after the last call, so a steady stream
         * keeps the drain loop running.
         */
        private void scheduleFlush() {
            if(flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }

            this.flushTask = new TimerTask() {
                @Override
                public void run() {
                    reading = false;
                }
            };
            this.flushTimer = new Timer();
            this.flushTimer.schedule(this.flushTask, 100L);
        }

        /**
         * A frame is: two header bytes (SP, C@, c`, sp or 0x83 0x80), a mode byte that must be 4,
         * a big-endian total length at bytes 3–4, and a big-endian checksum in the last two bytes.
         * For example, length bytes 0x00 0x0A mean a 10-byte frame whose checksum covers bytes
         * 0–7.
         */
        private int assemblePackets(byte[] packetData, int readBytes) {
            LogUtil.log(Log.DEBUG, true, logTag, "makePacket");
            if(readBytes > 0) {
                // Joins the earlier partial bytes and the new read into one buffer; readBytes
                // becomes the joined length. For example, 3 pending bytes plus 8 new bytes give an
                // 11-byte buffer with the old bytes first.
                int pendingLength = 0;
                if(pendingPackets.size() > 0) {
                    Iterator iterator = pendingPackets.iterator();
                    while (iterator.hasNext()) {
                        byte[] packetDataTemp = (byte[])iterator.next();
                        pendingLength += packetDataTemp.length;
                    }
                    readBytes += pendingLength;
                }

                byte[] packetDataTotal = new byte[readBytes];

                if(pendingLength>0) {
                    int itemLength = 0;
                    Iterator iterator = pendingPackets.iterator();
                    while (iterator.hasNext()) {
                        byte[] packetDataTemp = (byte[])iterator.next();
                        System.arraycopy(packetDataTemp, 0, packetDataTotal, itemLength, packetDataTemp.length);
                        itemLength += packetDataTemp.length;
                    }
                    System.arraycopy(packetData, 0, packetDataTotal, pendingLength, readBytes - pendingLength);
                    pendingPackets.clear();
                } else {
                    System.arraycopy(packetData, 0, packetDataTotal, 0, readBytes);
                }

                // Five bytes or fewer cannot yet show a full header and length, so the whole
                // buffer waits for the next read.
                if(readBytes <= 5) {
                    pendingPackets.add(packetDataTotal);
                    return 0;
                } else {
                    int index = 0;

                    try {
                        // Header starts are tried only while at least six bytes remain. Shorter
                        // tails fall through to the leftover step and are kept for the next read.
                        while(index < readBytes - 5) {
                            if(((packetDataTotal[index] == 'S') && (packetDataTotal[index+1] == 'P')) || ((packetDataTotal[index] == 'C') && (packetDataTotal[index+1] == '@')) || ((packetDataTotal[index] == 'c') && (packetDataTotal[index+1] == '`')) || ((packetDataTotal[index] == 's') && (packetDataTotal[index+1] == 'p')) || ((packetDataTotal[index]&0xFF) == 0x83 && (packetDataTotal[index+1]&0xFF) == 0x80)) {
                                // A header pair whose mode byte is not 4 is not treated as a
                                // frame, and the scan moves on one byte.
                                if(packetDataTotal[index+2] == 4) {
                                    int payloadLength = (packetDataTotal[index+4]&0xFF)+(packetDataTotal[index+3]&0xFF)*256;
                                    // Below 7, a frame cannot hold the 5-byte header and the
                                    // 2-byte checksum.
                                    if(payloadLength < 7) {
                                        return -2;
                                    }
                                    // The frame runs past the data read so far. The scan stops,
                                    // and bytes from this header onward become pending.
                                    if(index+payloadLength > readBytes) {
                                        break;
                                    }

                                    int checksum = 0;

                                    int idx;
                                    for(idx = 0; idx < payloadLength-2; ++idx) {
                                        checksum += (packetDataTotal[index+idx]&0xFF);
                                    }

                                    // Keeps only the last four hex digits of the sum before
                                    // converting it back with Utils.strToInt. A sum of 0x1A2B3,
                                    // for example, is compared as a2b3.
                                    String checkHex = Integer.toHexString(checksum);
                                    if(checkHex.length() > 4) {
                                        checkHex = checkHex.substring(checkHex.length()-4, checkHex.length());
                                        checksum = Utils.strToInt(checkHex, 16);
                                    }

                                    if(checksum != ((packetDataTotal[index+payloadLength-1]&0xFF)+(packetDataTotal[index+payloadLength-2]&0xFF)*256)) {
                                        return -1;
                                    }

                                    byte[] messageData;

                                    // C@ frames pass only their body, bytes 5 to length−3, as type
                                    // 4. All other headers pass the whole frame as type 5 (S), 6
                                    // (c), 7 (s) or 8 (0x83).
                                    if(packetDataTotal[index] == 'C') {
                                        messageData = new byte[payloadLength-7];
                                        System.arraycopy(packetDataTotal, index+5, messageData, 0, payloadLength-7);
                                        this.analyzer.enqueue(4, messageData);
                                    } else {
                                        messageData = new byte[payloadLength];
                                        System.arraycopy(packetDataTotal, index, messageData, 0, payloadLength);
                                        if(packetDataTotal[index] == 'S') {
                                            this.analyzer.enqueue(5, messageData);
                                        } else if(packetDataTotal[index] == 'c') {
                                            this.analyzer.enqueue(6, messageData);
                                        } else if(packetDataTotal[index] == 's') {
                                            this.analyzer.enqueue(7, messageData);
                                        } else {
                                            if(packetDataTotal[index] == (byte) 0x83) {
                                                this.analyzer.enqueue(8, messageData);
                                            }
                                        }
                                    }

                                    // Combined with the ++index below, this moves to the first
                                    // byte after the frame. A 10-byte frame at index 0 resumes the
                                    // scan at 10.
                                    index += payloadLength-1;
                                }
                            }

                            ++index;
                        }

                        // Everything from the scan's stop point onward is kept, including up to
                        // five unmatched trailing bytes. For example, 20 bytes holding one 10-byte
                        // frame leave bytes 15–19 pending.
                        if(index < readBytes) {
                            byte[] pendingPacket = new byte[readBytes-index];

                            for(int pos = 0; pos < readBytes-index; ++pos) {
                                pendingPacket[pos] = packetDataTotal[index+pos];
                            }
                            pendingPackets.add(pendingPacket);
                        }

                        return 0;
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                        return -2;
                    }
                }
            } else {
                return 0;
            }
        }

        /**
         * Strict mode: the joined buffer must begin with a frame header. It is accepted only when
         * its length equals the frame's length field exactly. A bad header, mode or length returns
         * 0 and drops the bytes, since pendingPackets was already cleared.
         */
        private int parsePackets(byte[] packetData, int readBytes) {
            int pendingLength = 0;
            if(pendingPackets.size() > 0) {
                Iterator iterator = pendingPackets.iterator();
                while (iterator.hasNext()) {
                    byte[] packetDataTemp = (byte[])iterator.next();
                    pendingLength += packetDataTemp.length;
                }
                readBytes += pendingLength;
            }

            byte[] packetDataTotal = new byte[readBytes];

            if(pendingLength>0) {
                int itemLength = 0;
                Iterator iterator = pendingPackets.iterator();
                while (iterator.hasNext()) {
                    byte[] packetDataTemp = (byte[])iterator.next();
                    System.arraycopy(packetDataTemp, 0, packetDataTotal, itemLength, packetDataTemp.length);
                    itemLength += packetDataTemp.length;
                }
                System.arraycopy(packetData, 0, packetDataTotal, pendingLength, readBytes - pendingLength);
                pendingPackets.clear();
            } else {
                System.arraycopy(packetData, 0, packetDataTotal, 0, readBytes);
            }

            if(readBytes <= 5) {
                pendingPackets.add(packetDataTotal);
                return 0;
            } else {
                try {
                    int index = 0;
                    if(((packetDataTotal[index] != 'C') || (packetDataTotal[index+1] != '@')) && ((packetDataTotal[index] != 'S') || (packetDataTotal[index+1] != 'P')) && ((packetDataTotal[index] != 'c') || (packetDataTotal[index+1] != '`')) && ((packetDataTotal[index] != 's') || (packetDataTotal[index+1] != 'p')) && ((packetDataTotal[index] != (byte) 0x83) || (packetDataTotal[index+1] != (byte) 0x80))) {
                        LogUtil.log(0, true, logTag,"header error");
                        return 0;
                    } else if(packetDataTotal[index+2] != 4) {
                        LogUtil.log(0, true, logTag,"mode error");
                        return 0;
                    } else {
                        int payloadLength = (packetDataTotal[index+4]&0xFF)+(packetDataTotal[index+3]&0xFF)*256;
                        if(payloadLength < 7) {
                            LogUtil.log(0, true, logTag,"length error");
                            return 0;
                        }
                        // When the buffer is shorter or longer than the stated length, the whole
                        // buffer is kept and placed in front of the next read.
                        if(index+payloadLength == readBytes) {
                            int checksum = 0;

                            for(int idx = 0; idx < payloadLength-2; ++idx) {
                                checksum += (packetDataTotal[index+idx]&0xFF);
                            }

                            String checkHex = Integer.toHexString(checksum);
                            if(checkHex.length() > 4) {
                                checkHex = checkHex.substring(checkHex.length()-4, checkHex.length());
                                checksum = Utils.strToInt(checkHex, 16);
                            }

                            if(checksum != ((packetDataTotal[index+payloadLength-1]&0xFF)+(packetDataTotal[index+payloadLength-2]&0xFF)*256)) {
                                LogUtil.log(0, true, logTag,"checksum error");
                                return -1;
                            }

                            byte[] messageData;

                            // Called only after the checksum passes, so each valid strict-mode
                            // frame sets ack mode to true; the read loop sets it to false after a
                            // checksum drain.
                            protocol.setAckMode(true);

                            if(packetDataTotal[0] == 'C') {
                                messageData = new byte[payloadLength-7];
                                System.arraycopy(packetDataTotal, 5, messageData, 0, payloadLength-7);
                                this.analyzer.enqueue(4, messageData);
                            } else {
                                messageData = new byte[payloadLength];
                                System.arraycopy(packetDataTotal, 0, messageData, 0, payloadLength);
                                if(packetDataTotal[0] == 'S') {
                                    this.analyzer.enqueue(5, messageData);
                                } else if(packetDataTotal[0] == 'c') {
                                    this.analyzer.enqueue(6, messageData);
                                } else if(packetDataTotal[0] == 's') {
                                    this.analyzer.enqueue(7, messageData);
                                } else {
                                    if(packetDataTotal[0] == (byte) 0x83) {
                                        this.analyzer.enqueue(8, messageData);
                                    }
                                }
                            }
                        } else {
                            pendingPackets.add(packetDataTotal);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                    LogUtil.log(0, true, logTag,"index error");
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Locks both this thread object and writeLock around the stream write. On failure it calls
         * lostConnection, which resets the whole interface.
         */
        public synchronized void write(byte[] out) {
            try {
                synchronized (writeLock) {
                    outputStream.write(out);
                }
            } catch (IOException ex) {
                LogUtil.log(0, true, logTag,"write io Exceptioon");
                lostConnection();
            }
        }

        public void cancel() {
            LogUtil.log(Log.DEBUG, true, logTag,"CommunicationThread cancel");
            try {
                // running is cleared before the streams close, so the read error this causes is
                // treated as a requested stop and not as a lost link.
                running = false;
                if(outputStream != null) {
                    // Flushes before closing so bytes already written are not dropped when the
                    // output stream closes.
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
                LogUtil.log(0, true, logTag,"CommunicationThread cancel Exception");
            }
        }

        /**
         * Called from the outer lostConnection as well as from this thread, so it checks for null
         * fields; both lists allow concurrent clearing.
         */
        protected final void clearCollections() {
            LogUtil.log(Log.DEBUG, true, logTag, "clearCollections");
            if(pendingPackets != null) {
                pendingPackets.clear();
            }

            if(analyzer != null) {
                analyzer.clearDataList();
            }
        }

        /**
         * Despite its log text it runs no thread of its own. enqueue dispatches at once on the
         * caller's thread, either the reader or writeHandler's Looper thread. Its synchronized
         * methods keep those callers from dispatching at the same time.
         */
        public class PacketAnalyzer {
            private CommunicationThread owner = CommunicationThread.this;
            /**
             * Only ever cleared; no shown code adds to it.
             */
            private CopyOnWriteArrayList<byte[]> dataList;
            private CopyOnWriteArrayList<PacketEntry> commandList;
            private final Object rfLock = new Object();
            private final Object localLock = new Object();
            private final Object dataLock = new Object();

            public PacketAnalyzer() {
                LogUtil.log(Log.DEBUG, true, logTag, "PacketAnalyzerThread");
                this.dataList = new CopyOnWriteArrayList<>();
                this.commandList = new CopyOnWriteArrayList<>();
                this.setIgnoreAbort();
            }

            /**
             * Only logs; it holds the analyzer's monitor for that moment.
             */
            private synchronized void setIgnoreAbort() {
                LogUtil.log(Log.DEBUG, true, logTag, "PacketAnalyzerThread setIgnoreAbort");
            }

            /**
             * Blanks each entry's fields before clearing the list; the copy-on-write iterator
             * walks a snapshot, so the loop is unaffected by changes.
             */
            public void clearDataList() {
                LogUtil.log(Log.DEBUG, true, logTag, "PacketAnalyzerThread clearDataList");
                if(this.dataList != null) {
                    this.dataList.clear();
                }

                if(this.commandList != null && this.commandList.size() > 0) {
                    Iterator iterator = this.commandList.iterator();
                    while (iterator.hasNext()) {
                        PacketEntry packetEntry = (PacketEntry)iterator.next();
                        packetEntry.payload = null;
                        packetEntry.type = 0;
                    }
                    this.commandList.clear();
                }
            }

            /**
             * Walks a snapshot of commandList and removes each entry once handled. Because enqueue
             * is synchronized and dispatches straight away, the list normally holds one entry.
             * Types 7 and 8 go to analyzeSB, type 4 to BTProtocol.enqueueIncoming, and type 6
             * becomes key events; type 5 and unknown types are just removed.
             */
            private synchronized void dispatchCommands() {
                if(this.commandList != null) {
                    if(this.commandList.size()>0) {
                        Iterator iterator = this.commandList.iterator();
                        while (iterator.hasNext()) {
                            PacketEntry entry = (PacketEntry)iterator.next();
                            byte[] data;
                            int size;
                            switch(entry.type) {
                                case 7:
                                case 8:
                                    data = (byte[])entry.payload;
                                    size = data.length;
                                    LogUtil.log(Log.DEBUG, true, logTag, "nReceive = " + size);
                                    this.forwardToProtocol(data);
                                    break;
                                case 4:
                                    data = (byte[])entry.payload;
                                    LogUtil.log(Log.DEBUG, true, logTag, "GetDataForRF");
                                    synchronized(this.rfLock) {
                                        BTProtocol.enqueueIncoming(data);
                                    }
                                    break;
                                case 6:
                                    data = (byte[])entry.payload;
                                    size = data.length;
                                    LogUtil.log(Log.DEBUG, true, logTag, "nReceive = " + size);
                                    // Key frames need more than 8 bytes. Byte 5 picks press (0) or
                                    // release (1), and bytes 6–7 pick the key: 0,0 is the indy key
                                    // and 2,0 is the trigger. For example, 0,2,0 calls
                                    // sendTriggerPress; other combinations do nothing.
                                    if(size > 8) {
                                        if(data[5] == 0) {
                                            if(data[6] == 0 && data[7] == 0) {
                                                if(owner.getOuterInterface().protocol != null) {
                                                    owner.getOuterInterface().protocol.sendIndyPress();
                                                }
                                            } else if(data[6] == 2 && data[7] == 0) {
                                                if(owner.getOuterInterface().protocol != null) {
                                                    owner.getOuterInterface().protocol.sendTriggerPress();
                                                }
                                            }
                                        } else if(data[5] == 1) {
                                            if(data[6] == 0 && data[7] == 0) {
                                                if(owner.getOuterInterface().protocol != null) {
                                                    owner.getOuterInterface().protocol.sendIndyRelease();
                                                }
                                            } else if(data[6] == 2 && data[7] == 0) {
                                                if(owner.getOuterInterface().protocol != null) {
                                                    owner.getOuterInterface().protocol.sendTriggerRelease();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.commandList.remove(entry);
                        }
                    }
                }
            }

            /**
             * Serialises analyzeSB calls on dataLock; the protocol field is read without a null
             * check, unlike the key-event branch.
             */
            private void forwardToProtocol(byte[] data) {
                synchronized (dataLock) {
                    owner.getOuterInterface().protocol.analyzeSB(data);
                }
            }

            /**
             * Copies the data so the caller may reuse its buffer; a null payload is ignored.
             * Dispatch happens before this method returns.
             */
            protected final synchronized void enqueue(int command, byte[] data) {
                if(data == null) {
                    return;
                }

                PacketEntry entry = new PacketEntry();
                entry.type = command;
                entry.payload = new byte[data.length];

                System.arraycopy(data, 0, entry.payload, 0, data.length);

                this.commandList.add(entry);
                this.dispatchCommands();
            }
        }
    }
}
