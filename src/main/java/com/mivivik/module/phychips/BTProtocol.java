/*
 * Connects an Android app to a sled over Bluetooth. It handles adapter control (enable, discovery,
 * pairing, connect), builds outgoing frames and rebuilds incoming ones. Outgoing commands pass
 * through sendFrame, which wraps them in a two-byte header, a type byte, a length and a byte-sum
 * trailer, then writes them under a static lock through BluetoothInterface. Incoming bytes arrive
 * as what=1 messages on BTHandler and go into the static incomingQueue. inputProcessor cuts them
 * into 0xBB…0x7E frames and passes each complete frame to the registered OnBytesAvailableListener.
 * Link and adapter events are turned into messages on the caller's Handler. The methods that check
 * isSledAvailable return -1 until openSled has been called.
 */
package com.mivivik.module.phychips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mivivik.module.LogUtil;
import com.mivivik.module.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

public class BTProtocol {

    /**
     * Static, so writes from every BTProtocol instance are serialized on this one lock inside
     * sendFrame.
     */
    private static Object writeLock = new Object();
    private final static String logTag = BTProtocol.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;
    private Handler callbackHandler;
    private Context context;
    private BluetoothInterface bluetoothInterface;
    private String connectedDeviceName;
    private String connectedDeviceAddr;
    private BluetoothEventMonitor stateReceiver;
    private BarcodeParser statusBlock;
    private SimpleNameProbe triggerState;

    private boolean sledAvailable;
    /**
     * Starts empty, so setAckMode skips its update of index 2 unless a longer array has been
     * assigned here.
     */
    private byte[] ackPayload = {};

    /**
     * Both handlers use the no-argument Handler constructor, so BTProtocol must be built on a
     * thread with a Looper, and their messages are handled on that thread.
     */
    private BTInterfaceHandler interfaceHandler = new BTInterfaceHandler(this);
    private BTHandler btHandler = new BTHandler(this);

    /**
     * When true, setAckMode sends nothing and returns 1.
     */
    public boolean mEnableNoAck = false;

    /**
     * Byte-typed layout constants; 1 + 4 + 1 gives minFrameLength 6, and adding the 2 spare bytes
     * gives frameOverhead 8.
     */
    private byte headerLength = 1;
    private byte prefixLength = 4;
    private byte protocolVersion = 1;
    private byte minFrameLength = (byte)(prefixLength + headerLength + protocolVersion);
    private byte spareCounter = 2;
    /**
     * 8 covers the start byte, four prefix bytes, the 0x7E footer and two bytes after it, so a
     * frame with payload length L is complete at 8 + L bytes.
     */
    private byte frameOverhead = (byte)(minFrameLength + spareCounter);
    
    // Frame Download
    byte[] currentPacket = {};
    byte[] mergedBuffer;
    /**
     * Holds the frame being assembled; the parser discards everything once 0x400 bytes are
     * collected, which keeps writes inside these 1024 bytes.
     */
    byte[] receiveBuffer = new byte[1024];
    byte[] remainingBytes = {};
    /**
     * Bytes received but not yet consumed. A partial frame stays here so it can be scanned again
     * from its start byte once more data arrives.
     */
    byte[] pendingBytes = {};
	
	/**
	 * Static and concurrent: enqueueIncoming fills it from the handler thread and inputProcessor
	 * drains it on its own thread, shared by all instances.
	 */
	static Queue<byte[]> incomingQueue = new ConcurrentLinkedDeque<byte[]>();
	/**
	 * Clearing mRunMain ends inputProcessor's outer loop; mRunflag keeps the inner scan loop going
	 * while complete frames keep being pulled out of pendingBytes.
	 */
	public static boolean mRunMain = true;
	public static boolean mRunflag = false; //set loop status
	
	/**
	 * Parser state lives in fields so a frame can span several queued packets. receivedCount
	 * counts bytes filled in receiveBuffer, scanIndex is the position in pendingBytes,
	 * payloadLength comes from the prefix, and inFrame marks that a start byte was seen.
	 */
	int receivedCount = 0, scanIndex;
	int payloadLength = 0;
	boolean inFrame = false;
	
	public Thread inputThread;
	private OnBytesAvailableListener bytesListener = null;
		
	/**
	 * Must be started on a thread by the caller. The outer loop polls the queue without blocking
	 * or sleeping when it is empty.
	 */
	public Runnable inputProcessor = new Runnable(){
		public final void run(){
			while(mRunMain) {
			try{
				while(incomingQueue.size() > 0) {
					mRunflag = true;
					currentPacket = incomingQueue.poll();
					
					// Append the new packet to what is still pending, so a frame split across
					// Bluetooth reads is scanned as one buffer.
					mergedBuffer = new byte[pendingBytes.length + currentPacket.length];
					System.arraycopy(pendingBytes, 0, mergedBuffer, 0, pendingBytes.length);
					System.arraycopy(currentPacket, 0, mergedBuffer, pendingBytes.length, currentPacket.length);
					pendingBytes = mergedBuffer;
					// Each pass scans pendingBytes from index 0 for one frame. After a complete
					// frame the consumed bytes are cut off and the loop scans again; otherwise it
					// stops until the next packet.
					while(mRunflag){
						for(scanIndex = 0; scanIndex < pendingBytes.length; scanIndex++){
							if(!inFrame){
								// Bytes before a 0xBB are skipped but stay in pendingBytes until a
								// complete frame is consumed past them.
								if(((byte)(pendingBytes[scanIndex] & 0x00FF)) == (byte)0xBB){ //Frame startByte
									receiveBuffer[receivedCount++] = (byte)0xBB;
									inFrame = true;
								} else {
									continue;
								}
							} else if(receivedCount < (headerLength + prefixLength)) {
								// Copy the four prefix bytes that follow the start byte.
								receiveBuffer[receivedCount++] = (byte)(pendingBytes[scanIndex] & 0x00FF);
							} else if(receivedCount == (headerLength + prefixLength)) {
								// The sixth byte completes the prefix, so the payload length can
								// be decoded. For a payload of 3, the frame is complete at 8 + 3 =
								// 11 bytes.
								receiveBuffer[receivedCount++] = (byte)(pendingBytes[scanIndex] & 0x00FF);
								payloadLength = (int)RcpLib.convertByteArrayToInt(receiveBuffer, 3, 2);

								// For a length above 0x120, all pending bytes are dropped. The
								// empty array ends the for loop, and the else branch below resets
								// the state and stops.
								if(payloadLength < 0 || payloadLength > 0x120) { // 0x120 = 288
									receivedCount = 0;
									pendingBytes = new byte[0];
									continue;
								}
							} else {
								receiveBuffer[receivedCount++] = (byte)(pendingBytes[scanIndex] & 0x00FF);
								// Reaching 0x400 bytes drops everything pending, so receiveBuffer
								// is never written past its 1024 bytes.
								if(receivedCount >= 0x400) {
									receivedCount = 0;
									pendingBytes = new byte[0];
									continue;
								}
								// The footer must sit at index 5 + L, after the start byte, four
								// prefix bytes and L payload bytes. With L = 3 it is checked at
								// index 8 once 11 bytes are in; a wrong footer drops the pending
								// bytes.
								if(receivedCount >= (frameOverhead + payloadLength)) {
									// check the footer Byte 0x7E
									if(receiveBuffer[(headerLength + prefixLength + payloadLength)] != 0x7E) {
										receivedCount = 0;
										pendingBytes = new byte[0];
										continue;
									}
									// complete frame received
									break;
								} else {
									continue;
								}
							}
						}
                        // Reached either by the break on a complete frame or by running out of
                        // pendingBytes, and receivedCount tells the two cases apart.
                        if(receivedCount >= (frameOverhead + payloadLength)) {
                            // Copies exactly the frame, from the start byte through the two bytes
                            // after the footer. The listener is called on this parsing thread.
                            byte[] packagePayload = new byte[receivedCount];
							for(int h = 0; h < packagePayload.length; h++) {
								packagePayload[h] = receiveBuffer[h];
							}
                            if (bytesListener != null) {
								bytesListener.onBytesAvailable(packagePayload);
							}

							/* Refresh pendingBytes after receiving a complete packet */
							int consumedBytes = Math.min(scanIndex + 1, pendingBytes.length);
							// scanIndex still points at the frame's last byte because the break
							// skipped the increment, so scanIndex + 1 bytes are consumed. For
							// example, a 20-byte buffer whose frame ends at index 10 keeps 9
							// bytes.
							remainingBytes = new byte[pendingBytes.length - consumedBytes];
							System.arraycopy(pendingBytes, consumedBytes, remainingBytes, 0, remainingBytes.length);
							pendingBytes = remainingBytes;

							/* Reset parameter to search for new packet */
                            receiveBuffer = new byte[1024];
							receivedCount = 0;
							inFrame = false;
							payloadLength = 0;
                        }
						else {
							// Incomplete frame: the parser state is reset but pendingBytes is
							// kept. The next packet is appended, and the frame is parsed again
							// from its start byte.
							receiveBuffer = new byte[1024];
							receivedCount = 0;
							inFrame = false;
							payloadLength = 0;
							mRunflag = false;  //set while stop status
							break;
						}
					}				
				}
			}			
			catch(Exception ex) {
				// Any exception is printed and the outer loop keeps polling.
				ex.printStackTrace();
			}
			}	
		}
	};
	/******************************************************************************************************************************
	*   Constuctors & BT Register
	******************************************************************************************************************************/
	
    /**
     * Definition Of Constructor for BTProtocol Class.
     * Takes Context and Handler.
     */
    public BTProtocol(Context Context, Handler Handler) {
        LogUtil.log(3, false, logTag, "BTProtocol");

        this.context = Context;
        this.callbackHandler = Handler;
        // getDefaultAdapter returns null on devices without Bluetooth. The methods below then do
        // nothing or return false or null.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothInterface reports link events through interfaceHandler and is reset before
        // first use.
        this.bluetoothInterface = new BluetoothInterface(this, interfaceHandler);
        bluetoothInterface.reset();
        // The monitor reports adapter and device events through btHandler. It is registered here
        // and registered again in reInit.
        this.stateReceiver = new BluetoothEventMonitor(this.context, btHandler);
        this.stateReceiver.register();
        this.connectedDeviceName = null;
        this.connectedDeviceAddr = null;
        this.statusBlock = new BarcodeParser();
        this.triggerState = new SimpleNameProbe();
    }

    /******************************************************************************************************************************
     *   Enable / Disable
     ******************************************************************************************************************************/

    /**
     * Definition of BT Enabled function,
     * which is used to check whether Bluetooth is enabled or not.
     * Returns false if there is no Bluetooth adapter.
     */
    public boolean isBTEnabled() {
        LogUtil.log(3, false, logTag, "isBTEnabled");

        if (this.bluetoothAdapter == null) {
            return false;
        } else {
            return this.bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Definition of enableBT function,
     * which is used to attempt Bluetooth Enable.
     * Returns false if there is no Bluetooth adapter.
     */
    public boolean enableBT() {
        LogUtil.log(3, false, logTag, "enableBT");

        if (this.bluetoothAdapter == null) {
            return false;
        } else {
            return this.bluetoothAdapter.enable();
        }
    }

    /**
     * Definition of disableBT function,
     * which is used to attempt Bluetooth disable.
     * Returns false if there is no Bluetooth adapter.
     */
    public boolean disableBT() {
        LogUtil.log(3, false, logTag, "disableBT");

        if (this.bluetoothAdapter == null) {
            return false;
        } else {
            return this.bluetoothAdapter.disable();
        }
    }

    /******************************************************************************************************************************
     *   Searching
     ******************************************************************************************************************************/

    /**
     * Definition of getPairedDevices function,
     * which is used to get the paired devices of the phone.
     * Returns null if there is no Bluetooth adapter.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        LogUtil.log(3, false, logTag, "getPairedDevices");

        if (this.bluetoothAdapter == null) {
            return null;
        } else {
            return this.bluetoothAdapter.getBondedDevices();
        }
    }

    /**
     * Definition of startScan function,
     * which is used to start the scan.
     */
    public void startScan() {
        LogUtil.log(3, false, logTag, "startScan");

        if (this.bluetoothAdapter == null) {
        } else {
            // A running discovery is cancelled first, so each call begins a fresh one.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Definition of stopScan function,
     * which is used to stop the scan.
     */
    public void stopScan() {
        LogUtil.log(3, false, logTag, "stopScan");

        if (this.bluetoothAdapter == null) {
        } else {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /******************************************************************************************************************************
     *   Connect / Disconnect
     ******************************************************************************************************************************/

    /**
     * Definition of connectBT function,
     * which is used to connect a device with given address.
     */
    public void connectBT(String deviceAddr) {
        LogUtil.log(3, false, logTag, "connectBT");

        if (this.bluetoothAdapter == null) {
        } else {
            // Discovery is cancelled before connecting because an active discovery slows
            // connection setup.
            stopScan();

            // getRemoteDevice throws IllegalArgumentException for a malformed address. The outcome
            // of connect arrives later through interfaceHandler.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddr);
            this.bluetoothInterface.connect(device);
        }
    }

    /**
     * Definition of disconnectBT function,
     * which is used to disconnect from the connected device.
     */
    public void disconnectBT() {
        LogUtil.log(3, false, logTag, "disconnectBT");

        if (this.bluetoothAdapter == null) {
        } else {
            stopScan();

            this.bluetoothInterface.disconnect();
        }
    }

    /**
     * Definition of getConnectState function,
     * which returns the connection state of the bluetoothInterface.
     */
    public int getConnectState() {
        LogUtil.log(3, false, logTag, "getConnectState");

        return this.bluetoothInterface.getState();
    }

    /**
     * Definition of getConnectedDeviceName function,
     * which is used to get the name of connected device.
     */
    public String getConnectedDeviceName() {
        LogUtil.log(3, false, logTag, "getConnectedDeviceName");

        return this.connectedDeviceName;
    }

    /**
     * Filled from the device_addr bundle entry on CONNECTION_ESTABLISHED and cleared on
     * disconnect, lost connection or state 0, so it is null when no link is up.
     */
    public String getConnectedDeviceAddr() {
        LogUtil.log(3, false, logTag, "getConnectedDeviceAddr");

        return this.connectedDeviceAddr;
    }

    /******************************************************************************************************************************
     *   Pair
     ******************************************************************************************************************************/

    /**
     * Definition of unpairAllDevices function,
     * which is used to unpair all devices from the phone.
     */
    public void unpairAllDevices() {
        // getPairedDevices returns null without an adapter, hence the null check. Each bonded
        // device is unpaired in turn, and a failure for one device does not stop the loop.
        Set<BluetoothDevice> pairedDevices = getPairedDevices();

        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Remove the Bond
                String pairAddr = device.getAddress();

                unpairDevice(pairAddr);
            }
        }
    }

    /**
     * Definition of unpairDevice function,
     * which is used to unpair a device with given address from the phone.
     */
    public boolean unpairDevice(String address) {
        LogUtil.log(3, false, logTag, "unpairDevice");

        boolean result = false;

        stopScan();

        if (this.bluetoothAdapter == null) {
            return result;
        } else {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // The bond state is read only once. After a successful cancel, the removal below still
            // runs because the saved value is BOND_BONDING, not BOND_NONE.
            int bondStateValue = device.getBondState();

            if (bondStateValue == BluetoothDevice.BOND_BONDING) {
                // Bond Cancel
                Method bondCancelMethod = null;

                try {
                    // cancelBondProcess and removeBond are not in the public BluetoothDevice API,
                    // so they are found by reflection. A missing method makes this method return
                    // false.
                    bondCancelMethod = device.getClass().getMethod("cancelBondProcess");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return result;
                }

                if (bondCancelMethod == null) {
                    return result;
                }

                boolean returnValue = false;

                try {
                    returnValue = (Boolean)bondCancelMethod.invoke(device);
                } catch (IllegalAccessException iase) {
                    iase.printStackTrace();
                } catch (IllegalArgumentException iare) {
                    iare.printStackTrace();
                } catch (InvocationTargetException ite) {
                    ite.printStackTrace();
                }

                // A cancel that returns false, or whose invocation threw and left false, ends
                // unpairing with false.
                if (returnValue == false) {
                    return result;
                }
            }

            // Remove the Bond
            if ((bondStateValue != BluetoothDevice.BOND_NONE) && (device != null)) {
                Method m = null;

                try {
                    m = device.getClass().getMethod("removeBond");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return result;
                }

                try {
                    // result is removeBond's own return value; an invocation that throws leaves it
                    // false.
                    result = (Boolean)m.invoke(device);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Sends the ack mode frame unless no-ack mode is enabled.
     */
    protected final int setAckMode(boolean enableAck) {
        // 1 is returned unchanged when no-ack mode suppresses the send.
        int result = 1;

        if (mEnableNoAck) {
        } else {
            if (ackPayload.length > 2) {
                if (enableAck) {
                    ackPayload[2] = (byte)1;
                } else {
                    ackPayload[2] = (byte)2;
                }
            }

            // Command frame [0x00, 0x20, mode], where mode 1 enables ack and 2 disables it.
            // sendFrame makes it 9 bytes; enabling gives 53 50 00 00 09 20 01 00 CD.
            byte[] frame = new byte[3];

            frame[0] = 0;
            frame[1] = 0x20;

            if (enableAck) {
                frame[2] = (byte)1;
            } else {
                frame[2] = (byte)2;
            }

            // On success this is the 9-byte count written by sendFrame.
            result = sendFrame(frame);
        }

        return result;
    }

    /******************************************************************************************************************************
     *   For SDK Init
     ******************************************************************************************************************************/

    /**
     * Definition of reInit function,
     * which is used to reInit the BT and Triggerstae.
     */
    public boolean reInit(Context Context, Handler Handler) {
        LogUtil.log(3, false, logTag, "reInit");

        // A missing context or handler also marks the sled unavailable, so the sled-checked sends
        // return -1 until openSled is called.
        if (Context == null || Handler == null) {
            LogUtil.log(0, true, logTag, "SLED Open Error");
            sledAvailable = false;
            return false;
        } else {
            this.context = Context;
            this.callbackHandler = Handler;
            // The adapter is fetched again. Existing interface, parser and probe objects are kept,
            // and only missing ones are created.
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (this.bluetoothInterface == null) {
                this.bluetoothInterface = new BluetoothInterface(this, interfaceHandler);
            }

            if (this.stateReceiver == null) {
                this.stateReceiver = new BluetoothEventMonitor(this.context, btHandler);
            } else {
                // An existing monitor is rebound to the new context and handler before being
                // registered again.
                this.stateReceiver.attach(this.context, btHandler);
            }

            this.stateReceiver.register();

            if (this.statusBlock == null) {
                this.statusBlock = new BarcodeParser();
            }

            if (this.triggerState == null) {
                this.triggerState = new SimpleNameProbe();
            }

            return true;
        }
    }

    /******************************************************************************************************************************
     *   OpenSled
     ******************************************************************************************************************************/

    /**
     * Definition of openSled function,
     * which marks the SLED as available.
     */
    public boolean openSled() {
        // No device I/O takes place; this only sets the flag that isSledAvailable reads.
        sledAvailable = true;

        return true;
    }

    /**
     * Check opened Sled
     */
    public boolean isSledAvailable() {
        if (sledAvailable == false) {
            LogUtil.log(3, false, logTag, "Sled is not available");
        }

        return sledAvailable;
    }

    /**
     *  INDY KEY
     */
    protected final int sendIndyPress() {
        LogUtil.log(3, false, logTag, "indyPress");

        if (isSledAvailable() == false) {
            return -1;
        } else {
            // Posted as Message.what 1 with arg1 41; the release method uses arg1 42.
            postMessageWithArgs(1, 41, 0, null);
        }

        return 0;
    }

    protected final int sendIndyRelease() {
        LogUtil.log(3, false, logTag, "indyRelease");

        if (isSledAvailable() == false) {
            return -1;
        } else {
            postMessageWithArgs(1, 42, 0, null);
        }

        return 0;
    }

    /**
     *  New TRIGGER KEY
     */
    protected final int sendTriggerPress() {
        LogUtil.log(3, false, logTag, "newTriggerPress");

        if (isSledAvailable() == false) {
            return -1;
        } else {

            // Trigger events use Message.what 4, with arg1 86 for press and 87 for release.
            postMessageWithArgs(4, 86, 0, null);
        }
        return 0;

    }

    protected final int sendTriggerRelease() {
        LogUtil.log(3, false, logTag, "newTriggerRelease");

        if (isSledAvailable() == false) {
            return -1;
        } else {
            postMessageWithArgs(4, 87, 0, null);
        }

        return 0;
    }

    /**
     *  Status block
     */
    protected final int analyzeSB(byte[] frame) {
        // parseBarcodeData fills statusBlock, and the getters below read from that parse.
        int resultValue = 0;

        // frame is Status Block
        statusBlock.parseBarcodeData(frame);

        // Only a parse with result 0 whose status has bit 0 clear is acted on; bit 0 set skips all
        // handling.
        if (statusBlock.getResult() == 0) {
            boolean valResult = false;

            if ((statusBlock.getStatus() & 0x01) == 0x01) {
                valResult = true;
            }

            if (valResult == false) {
                int statusType = statusBlock.getType();
                LogUtil.log(3, false, logTag, "analyzeSB::type = " + statusType);

                // Type 5 forwards the barcode data as Message.what 4, arg1 88, arg2 0.
                if (statusType == 5) { // Broadcast Barcode Data
                    postMessageWithArgs(4, 88, 0, statusBlock.getBarcodeData());
                } else if (statusType == 7 || statusType == 11 || statusType == 6) {
                    // nothing to do for these types
                } else {
                    // For types 4 and 2 the getters are called but their values are not used here.
                    // Type 12 posts what 4, arg1 88 with status -32 and no object.
                    if (statusType == 4) {
                        statusBlock.getReasonOfNak();
                    } else if (statusType == 12) {
                        postMessageWithArgs(4, 88, -32, null);
                    } else if (statusType == 2) {
                        statusBlock.getSupportedBaudrate();
                        statusBlock.getSupportedParity();
                        statusBlock.getSupportedOption();
                        statusBlock.getSupportedCmds();
                    }

                    statusBlock.getStatus();
                }
            }
        }

        // Always 0, whatever was posted.
        return resultValue;
    }

    /**
     *  Firmware update
     */
    private int sendFirmwareChunk(byte[] packet) {
        if (isSledAvailable() == false) {
            return -1;
        } else {
            // Fixed 9-byte frame: type 0x01 plus up to 8 packet bytes. Longer packets are cut and
            // shorter ones left zero-padded, so sendFrame always writes 15 bytes.
            byte[] frame = new byte[9];

            frame[0] = 0x01;

            System.arraycopy(packet, 0, frame, 1, Math.min(packet.length, 8));

            return sendFrame(frame);
        }
    }

    public boolean upgradeFWBegin() {
        boolean retunValue = false;
        // The empty command frame becomes a 7-byte write with type 0x00 and no body, sent before
        // the chunk.
        LogUtil.log(3, false, logTag, "upgradeFWBegin");

        // send 0x00 prefix frame
        int checkTransmit = sendCommandFrame(new byte[]{});

        if (checkTransmit <= 0) {
            checkTransmit = -1;
        } else {
            checkTransmit = 0;
        }

        // send packet
        byte[] packet = {};

        // The boolean result follows this chunk send: true when it wrote bytes, false when the
        // sled is unavailable (-1).
        checkTransmit = sendFirmwareChunk(packet);

        if (checkTransmit <= 0) {
            checkTransmit = -1;
        } else {
            checkTransmit = 0;
        }

        if (checkTransmit == 0) {
            retunValue = true;
        }

        return retunValue;
    }

    public boolean upgradeFWEnd() {
        boolean retunValue = false;
        LogUtil.log(3, false, logTag, "upgradeFWEnd");

        // Mirror of upgradeFWBegin: the chunk goes first and the empty type-0x00 frame after it.
        // Only the chunk send's outcome decides the return value.
        int checkTransmit = 0;

        // send packet
        byte[] packet = {};

        checkTransmit = sendFirmwareChunk(packet);

        if (checkTransmit <= 0) {
            checkTransmit = -1;
        } else {
            checkTransmit = 0;
        }

        // send 0x00 prefix
        sendCommandFrame(new byte[]{});

        if (checkTransmit == 0) {
            retunValue = true;
        }

        return retunValue;
    }

    /**
     *  command frame
     */
    private int sendCommandFrame(byte[] packet) {
        // -2 marks a null packet. Otherwise the 0x00 type byte is put in front and sendFrame's
        // byte count is returned.
        int result = -2;

        if (packet != null) {
            byte[] frame = new byte[packet.length + 1];

            frame[0] = 0x00;

            System.arraycopy(packet, 0, frame, 1, packet.length);

            result = sendFrame(frame);
        }

        return result;
    }

    /**
     * Send RCP Prefixed
     */
    protected final int sendPrefixed(byte[] payload) {
        final int PREFIXED_COMMAND_LENGTH = 1;
        byte[] frame = null;

        if (payload != null) {
            frame = new byte[PREFIXED_COMMAND_LENGTH + payload.length];

            // After sendCommandFrame adds the type, this goes out as type 0x00 with body [0x96,
            // payload...]. The send result is not passed back, since the method returns 0.
            frame[0] = (byte)0x96;

            for (int index = 0; index < payload.length; index++) {
                frame[(index + PREFIXED_COMMAND_LENGTH)] = payload[index];
            }
        } else {
            // A null payload sends the lone 0x96 body byte.
            frame = new byte[] {(byte)0x96};
        }

        sendCommandFrame(frame);

        return 0;
    }

    /**
     * For RED4S
     */
    public void registerBytesAvailableListener(OnBytesAvailableListener bytesAvailableListener) {
        // The listener receives each complete incoming frame on inputProcessor's thread; passing
        // null stops delivery.
        this.bytesListener = bytesAvailableListener;
    }

    public int writeRED4S(byte[] dataToWrite, int size) {
        if (isSledAvailable() == false) {
            return -1;
        } else {
            if ((dataToWrite != null) && (dataToWrite.length > 0)) {
                // size sets the body length and the number of bytes copied, so it must lie between
                // 0 and dataToWrite.length or an exception is thrown. Null or empty data returns
                // -2 without sending.
                byte[] frame = new byte[size + 1];

                frame[0] = 0x01;

                System.arraycopy(dataToWrite, 0, frame, 1, size);

                return sendFrame(frame);
            } else {
                return -2;
            }
        }
    }

    /******************************************************************************************************************************
     *    Static
     ******************************************************************************************************************************/

    /**
     * Definition of BTInterfaceHandler Class
     * which extends Handler and provide object of BTProtocol class.
     */
    public static class BTInterfaceHandler extends Handler {
        /**
         * Weak reference so a queued message does not keep BTProtocol reachable. Messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<BTProtocol> protocolRef;

        public BTInterfaceHandler(final BTProtocol protocol) {
            protocolRef = new WeakReference<BTProtocol>(protocol);
        }

        /**
         * Forwards messages to handleBTInterfaceHandler of BTProtocol.
         */
        @Override
        public void handleMessage(Message msg) {
            final BTProtocol protocol = protocolRef.get();

            if (protocol != null) {
                protocol.handleBTInterfaceHandler(msg);
            }
        }
    }

    /**
     * Definition of BTHandler Class
     * which extends Handler and provide object of BTProtocol class.
     */
    public static class BTHandler extends Handler {
        /**
         * Same weak-reference forwarding as BTInterfaceHandler, for BluetoothEventMonitor events.
         */
        private final WeakReference<BTProtocol> mProtocolRef;

        public BTHandler(BTProtocol protocol) {
            mProtocolRef = new WeakReference<BTProtocol>(protocol);
        }

        /**
         * Forwards messages to handleBTHandlerMessage of BTProtocol.
         */
        @Override
        public void handleMessage(Message msg) {
            BTProtocol protocol = mProtocolRef.get();

            if (protocol != null) {
                protocol.handleBTHandlerMessage(msg);
            }
        }
    };

    /******************************************************************************************************************************
     *   Private
     ******************************************************************************************************************************/

    protected static int enqueueIncoming(byte[] frame) {
		int resultValue = 0;
		
		// The queue is static, so bytes from any instance reach the same parser input. Always
		// returns 0.
		incomingQueue.add(frame);

        return resultValue;
    }

    private int sendFrame(byte[] frame) {
        // Output is 6 bytes longer than frame: 0x53 0x50, frame[0] as the type, a two-byte
        // big-endian total length, frame[1..] as the body, and two checksum bytes.
        int length = 6 + frame.length;
        byte[] bytesToSend = new byte[length];

        bytesToSend[0] = 0x53;
        bytesToSend[1] = 0x50;
        bytesToSend[2] = frame[0];

        bytesToSend[3] = (byte)((length >> 8) & 0xff);
        bytesToSend[4] = (byte)(length & 0xff);

        // frame must hold at least one byte. frame[0] is already placed as the type, so copying
        // starts at index 1 into offset 5.
        System.arraycopy(frame, 1, bytesToSend, 5, frame.length - 1);

        int crcFinPosition = 5 + frame.length - 1;

        int fCrc16 = 0;

        // The checksum is a plain sum of all bytes before it, stored high byte first. For frame
        // {0x00}, the bytes 53 50 00 00 07 add up to 0xAA, giving 00 AA.
        for (int crcPosition = 0; crcPosition < crcFinPosition; crcPosition++) {
            fCrc16 += bytesToSend[crcPosition] & 0xff;
        }

        bytesToSend[crcFinPosition] = (byte)((fCrc16 >> 8) & 0xff);

        bytesToSend[crcFinPosition + 1] = (byte)(fCrc16 & 0xff);

        Utils.printWriteByte(bytesToSend, length);

        if (length > 0) {
            // Held during the write so concurrent callers hand frames to bluetoothInterface.write
            // one at a time.
            synchronized (writeLock) {
                bluetoothInterface.write(bytesToSend);

                return length;
            }
        } else {
            return 0;
        }
    }


    /******************************************************************************************************************************
     *   HandleMessage
     ******************************************************************************************************************************/

    /**
     * Definition of handleBTHandlerMessage function,
     * which handles Bluetooth events and forwards them to the callback handler.
     */
    public void handleBTHandlerMessage(Message msg) {
        // Turns BluetoothEventMonitor codes into callback messages. What 1 sends received bytes to
        // the parser queue, 20 and 21 post type 2, and the rest post type 3.
        switch (msg.what) {
            case 1:
                enqueueIncoming((byte[])msg.obj);
                return;
            case 20:
                postMessageWithArgs(2, 81, 0, null);
                return;
            case 21:
                postMessageWithArgs(2, 82, 0, null);
                return;
            case 10:
                postMessage(52, msg.obj);
                return;
            case 11:
                LogUtil.log(2, true, logTag, "BOND_STATE_CHANGED");

                postMessage(53, msg.obj);
                return;
            case 12:
                LogUtil.log(2, true, logTag, "PAIRING_REQUEST");

                postMessageWithArgs(3, 54, 0, null);
                return;
            case 13:
                LogUtil.log(2, true, logTag, "DISCOVERY_STARTED");

                postMessageWithArgs(3, 55, 0, null);
                return;
            case 14:
                LogUtil.log(2, true, logTag, "DISCOVERY_FINISHED");

                postMessageWithArgs(3, 56, 0, null);
                return;
            case 15:
                LogUtil.log(2, true, logTag, "STATE_CHANGED");

                postMessage(57, msg.obj);
                return;
            case 16:
                LogUtil.log(2, true, logTag, "CONNECTION_STATE_CHANGED");

                postMessage(59, msg.obj);
                return;
            case 28:
                LogUtil.log(2, true, logTag, "ACL_CONNECTED");

                postMessage(63, msg.obj);
                break;
            case 29:
                LogUtil.log(2, true, logTag, "ACL_DISCONNECT_REQUESTED");

                postMessage(64, msg.obj);
                break;
            case 30:
                LogUtil.log(2, true, logTag, "ACL_DISCONNECTED");

                postMessage(65, msg.obj);

                // After an ACL disconnect, if BluetoothInterface still reports a nonzero state it
                // is told the connection was lost.
                if (this.bluetoothInterface.getState() != 0) {
                    this.bluetoothInterface.lostConnection();
                }
            }
    }

    /**
     * Definition of postMessage function,
     * which is used to post message with given object and handled by handler of main activity.
     */
    private void postMessage(int what, Object obj) {
        try {
            // Always sent as Message.what 3 with the event code in arg1. A null obj means the
            // event is not posted at all.
            if ((callbackHandler != null) && (obj != null)) {
                callbackHandler.obtainMessage(3, what, 0, obj).sendToTarget();
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, logTag, "mHandler is null");
        }
    }

    private void postMessageWithArgs(int type, int what, int status, Object obj) {
        try {
            // type becomes Message.what, what becomes arg1 and status becomes arg2. A non-null obj
            // is cast to String, and only NullPointerException is caught here.
            if ((obj != null) && ((String)obj == "")) {
                obj = null;
            }

            if (callbackHandler != null) {
                callbackHandler.obtainMessage(type, what, status, obj).sendToTarget();
            }
        } catch (NullPointerException e) {
            LogUtil.log(0, true, logTag, "mHandler is null");
        }
    }

    /**
     * Definition of handleBTInterfaceHandler function.
     * which handles the Bluetooth Interface Handler messages with belonged type,
     * such as state change, connection established, disconnected and lost connection.
     */
    public void handleBTInterfaceHandler(Message msg) {
        // arg1 is the new connection state and arg2 the previous one, as the log line below
        // prints.
        switch (msg.what) {
            case 1:
                LogUtil.log(3, false, logTag, "MESSAGE_STATE_CHANGE");
                postMessageWithArgs(3, 58, msg.arg1, null);

                LogUtil.log(2, true, logTag, "CONNECTION STATE CHANGED : " + msg.arg2 + " -> " + msg.arg1);


                // State 0 clears the stored device name and address.
                if (msg.arg1 == 0) {
                    connectedDeviceName = null;
                    connectedDeviceAddr = null;
                }

                break;
            case 4:
                LogUtil.log(2, true, logTag, "CONNECTION_ESTABLISHED");

                // Name and address come from the message's Bundle under device_name and
                // device_addr.
                connectedDeviceName = msg.getData().getString("device_name");
                connectedDeviceAddr = msg.getData().getString("device_addr");

                postMessageWithArgs(3, 60, msg.arg1, null);

                LogUtil.log(3,false,logTag, "Name = " + connectedDeviceName + " Addr = " + connectedDeviceAddr);
                break;
            case 7:
                LogUtil.log(2, true, logTag, "MESSAGE_DISCONNECTED");

                // Disconnect and lost connection post arg1 61 and 62 and clear the stored device
                // details.
                postMessageWithArgs(3, 61, msg.arg1, null);

                connectedDeviceName = null;
                connectedDeviceAddr = null;

                break;
            case 5:
                LogUtil.log(2, true, logTag, "LOST_CONNECTION");

                postMessageWithArgs(3, 62, msg.arg1, null);

                connectedDeviceName = null;
                connectedDeviceAddr = null;
                break;
        }
    }
    /******************************************************************************************************************************
     ******************************************************************************************************************************/
}
