/*
 * Turns Bluetooth system broadcasts and two sled trigger broadcasts into Handler messages. The
 * constructor builds one BroadcastReceiver that matches each incoming action and posts a message
 * with a code chosen per action; most messages also carry a Bundle with the device name, address,
 * bond state and any state extras. register() installs that receiver on the stored context for the
 * twelve actions it lists, and unregisterReceiver() removes it. The registered flag keeps the two
 * in step so neither runs twice. attach() swaps context and handler but leaves the receiver
 * unregistered until register() is called again.
 */
package com.mivivik.module.phychips;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.mivivik.module.LogUtil;

/**
 * Holds a single receiver for its whole life; only the context and handler it works with can be
 * replaced, through attach().
 */
class BluetoothEventMonitor
{
    /**
     * Context the receiver is registered on; when null, register() installs nothing and
     * unregisterReceiver() only clears the flag.
     */
    private Context context;
    /**
     * Read each time a broadcast arrives, not captured at construction, so after attach() messages
     * go to the new handler.
     */
    private Handler handler;
    /**
     * True only between a successful registerReceiver call and the next unregisterReceiver(); it
     * guards against registering twice or unregistering a receiver that was never added.
     */
    private boolean registered;

    /**
     * Builds the receiver but does not register it; register() must be called before any message
     * is posted.
     */
    public BluetoothEventMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.registered = false;
        // Each branch below returns after posting, so one intent yields at most one message; the
        // chain order does not matter because the actions are distinct.
        this.receiver = new BroadcastReceiver(){
            @Override
            public final void onReceive(Context context, Intent intent)
            {
                // The constant is always the receiver of equals(), so a null action matches no
                // branch instead of throwing.
                String let = intent.getAction();
                LogUtil.log(3, false, BluetoothEventMonitor.logTag, "onReceive = " + let);
                if ("android.bluetooth.device.action.FOUND".equals(let))
                {
                      BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                      LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_FOUND = " + bluetoothDevice);
                      // Devices that are already bonded are never reported from discovery.
                      if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                      {
                          BluetoothClass btClass = bluetoothDevice.getBluetoothClass();
                          // Only devices whose type and both class codes equal these values are
                          // forwarded; any other unbonded device found during discovery is dropped
                          // without a message.
                          if ((bluetoothDevice.getType() == 1) && (btClass.getDeviceClass() == 256) && (btClass.getMajorDeviceClass() == 256))
                          {
                              Bundle bundle = new Bundle();
                              bundle.putString("name", bluetoothDevice.getName());
                              bundle.putString("addr", bluetoothDevice.getAddress());
                              bundle.putInt("state", bluetoothDevice.getBondState());
                              // arg1 and arg2 are always zero here; the handler has to read the
                              // device data from the Bundle passed as obj.
                              BluetoothEventMonitor.this.handler.obtainMessage(10, 0, 0, bundle).sendToTarget();
                          }
                      }
                    return;
                }
                if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_BOND_STATE_CHANGED");
                     BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     // Integer.MIN_VALUE is the default, so a missing extra reaches the handler as
                     // that value rather than as a valid bond state.
                     int newState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                     int previousState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", Integer.MIN_VALUE);
                     Bundle bundle = new Bundle();
                     bundle.putString("name", btDevice.getName());
                     bundle.putString("addr", btDevice.getAddress());
                     // "state" is the device's bond state when it is read here, so it can differ
                     // from "new_state", which comes from the intent.
                     bundle.putInt("state", btDevice.getBondState());
                     bundle.putInt("new_state", newState);
                     bundle.putInt("pre_state", previousState);
                     BluetoothEventMonitor.this.handler.obtainMessage(11, 0, 0, bundle).sendToTarget();
                    return;
                }
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_ACL_CONNECTED");
                     BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     Bundle bundle = new Bundle();
                     bundle.putString("name", btDevice.getName());
                     bundle.putString("addr", btDevice.getAddress());
                     bundle.putInt("state", btDevice.getBondState());
                     // The three ACL branches build identical Bundles; only the message code tells
                     // the handler which event occurred.
                     BluetoothEventMonitor.this.handler.obtainMessage(28, 0, 0, bundle).sendToTarget();
                     return;
                }

                if ("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_ACL_DISCONNECT_REQUESTED");
                     BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     Bundle bundle = new Bundle();
                     bundle.putString("name", btDevice.getName());
                     bundle.putString("addr", btDevice.getAddress());
                     bundle.putInt("state", btDevice.getBondState());
                     BluetoothEventMonitor.this.handler.obtainMessage(29, 0, 0, bundle).sendToTarget();
                     return;
                }

                if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_ACL_DISCONNECTED");
                     BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     Bundle bundle = new Bundle();
                     bundle.putString("name", btDevice.getName());
                     bundle.putString("addr", btDevice.getAddress());
                     bundle.putInt("state", btDevice.getBondState());
                     BluetoothEventMonitor.this.handler.obtainMessage(30, 0, 0, bundle).sendToTarget();
                     return;
                }

                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_STATE_CHANGED");
                     // Adapter state changes carry no device, so this Bundle holds just the two
                     // state values and no name or address.
                     Bundle bundle = new Bundle();
                     int newState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                     int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", Integer.MIN_VALUE);
                     bundle.putInt("new_state", newState);
                     bundle.putInt("pre_state", previousState);
                     BluetoothEventMonitor.this.handler.obtainMessage(15, 0, 0, bundle).sendToTarget();
                     return;
                }

                if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(let))
                {
                    LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_CONNECTION_STATE_CHANGED");

                    BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Connection states go under their own keys, "new_con_state" and
                    // "pre_con_state", so a handler cannot confuse them with the bond-state keys
                    // used elsewhere.
                    int newState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", Integer.MIN_VALUE);
                    int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_CONNECTION_STATE", Integer.MIN_VALUE);

                    Bundle bundle = new Bundle();
                    bundle.putString("name", btDevice.getName());
                    bundle.putString("addr", btDevice.getAddress());
                    bundle.putInt("state", btDevice.getBondState());
                    bundle.putInt("new_con_state", newState);
                    bundle.putInt("pre_con_state", previousState);
                    BluetoothEventMonitor.this.handler.obtainMessage(16, 0, 0, bundle).sendToTarget();
                    return;
                }



                if ("kr.co.bluebird.android.sled.action.SLED_TRIGGER_PRESSED".equals(let))
                {
                    LogUtil.log(3, false, BluetoothEventMonitor.logTag, "BR_SLED_PRESSED");
                    // The trigger messages carry only a code, with no Bundle, so press and release
                    // are told apart by the code alone.
                    BluetoothEventMonitor.this.handler.obtainMessage(20).sendToTarget();
                    return;
                }
                if ("kr.co.bluebird.android.sled.action.SLED_TRIGGER_RELEASED".equals(let))
                {
                    LogUtil.log(3, false, BluetoothEventMonitor.logTag, "BR_SLED_RELEASED");
                    BluetoothEventMonitor.this.handler.obtainMessage(21).sendToTarget();
                    return;
                }

                if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_DISCOVERY_STARTED");
                     BluetoothEventMonitor.this.handler.obtainMessage(13).sendToTarget();
                     return;
                }
                if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(let))
                {
                     LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_DISCOVERY_FINISHED");
                     BluetoothEventMonitor.this.handler.obtainMessage(14).sendToTarget();
                     return;
                }

                if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(let))
                {
                    LogUtil.log(3, false, BluetoothEventMonitor.logTag, "ACTION_PAIRING_REQUEST");
                    // As the last branch it needs no return; any action not matched above is only
                    // logged and produces no message.
                    BluetoothEventMonitor.this.handler.obtainMessage(12).sendToTarget();
                }
            }
        };
    }

    /**
     * Unregisters from the old context before the swap so the receiver is not left on a context
     * this object no longer tracks; the caller must call register() to resume events.
     */
    public final void attach(Context context, Handler handler) {
        unregisterReceiver();
        this.context = context;
        this.handler = handler;
    }

    protected final void register() {
        LogUtil.log(3, false, logTag, "registerReceiver");
        // Re-registering first removes the earlier registration, so calling register() twice never
        // adds the same receiver twice.
        if (this.registered) unregisterReceiver();
        if(this.context != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            filter.addAction("kr.co.bluebird.android.sled.action.SLED_TRIGGER_PRESSED");
            filter.addAction("kr.co.bluebird.android.sled.action.SLED_TRIGGER_RELEASED");
            // The filter covers all twelve actions handled in onReceive; an action removed here
            // stops arriving even though its branch remains.
            context.registerReceiver(receiver, filter);
            // Set only after registerReceiver returns, so a null context leaves the flag false.
            this.registered = true;
        }
    }

    private void unregisterReceiver()
    {
          LogUtil.log(3, false, logTag, "unregisterReceiver");
          // Skips the platform call when nothing was registered, which avoids the exception path
          // on repeated calls.
          if (!this.registered) return;
          if ((this.context != null) && (this.receiver != null))
          {
              try
              {
                   this.context.unregisterReceiver(this.receiver);
              }
              catch (IllegalArgumentException e) {
                  LogUtil.log(0, true, logTag, "Receiver is not registered");
              }
          }
          // Cleared even when the context is null, so a later register() starts from a consistent
          // unregistered state.
          this.registered = false;
          return;
    }

    /**
     * Used as the tag in every log call, including those made from inside the receiver.
     */
    private static final String logTag = BluetoothEventMonitor.class.getSimpleName();
    /**
     * Assigned once in the constructor and never replaced, so unregistering always removes the
     * same instance that was registered.
     */
    private BroadcastReceiver receiver;


}
