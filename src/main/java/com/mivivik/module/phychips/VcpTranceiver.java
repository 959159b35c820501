/*
 * Bridges a USB serial port to a frame listener. init, through createDeviceList, picks the first
 * USB serial port, and open configures it at 115200 baud 8N1, runs a SerialInputOutputManager
 * whose listener pushes each received chunk into rxQueue, and starts readerTask on its own thread.
 * readerTask merges chunks and cuts frames that start with 0xBB, take their length from header
 * bytes 3 and 4 and carry 0x7E after the payload. It hands a copy of each frame to the registered
 * listener. close stops both loops, closes the port and resets the reassembly state.
 */
package com.mivivik.module.phychips;

import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivik.module.phychips.driver.UsbSerialDriver;
import com.mivivik.module.phychips.driver.UsbSerialPort;
import com.mivivik.module.phychips.driver.UsbSerialProber;
import com.mivivik.module.phychips.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VcpTranceiver {
  
  private final String logTag = VcpTranceiver.class.getSimpleName();

  private UsbManager usbManager;
  private UsbSerialPort serialPort = null;
  /**
   * Runs on the I/O manager's thread. It only queues data, leaving all framing to readerTask.
   */
  private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
    @Override
    public void onRunError(Exception e) {
      Log.d(logTag, "Runner stopped.");
    }

    @Override
    public void onNewData(final byte[] data) {
      rxQueue.add(data);
    }
  };
  /**
   * Static, so every instance shares one queue. The I/O thread adds to it and the reader thread
   * polls it, which the concurrent deque allows without locks.
   */
  static Queue<byte[]> rxQueue = new ConcurrentLinkedDeque<byte[]>();
  private SerialInputOutputManager ioManager;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  
  public static String comport = new String("0");
  /**
   * cancel clears mRunMain from another thread to end readerTask's outer loop. mRunflag keeps the
   * inner loop going while pendingBytes may still hold a complete frame.
   */
  public static volatile boolean  mRunMain= true;
  public static boolean  mRunflag= false;
  
  public Context global_context;
  private final byte prefixSize = 1;
  private final byte headerSize = 4;
  private final byte ackSize = 1;
  private final byte minFrameSize = (byte) (headerSize + ackSize + 1);  
  private final byte lengthFieldSize=2;  // LEN(2) 총 2바이트. 
  /**
   * frameOverhead is 8, so a frame with length field n is complete at n+8 bytes: 0xBB, four header
   * bytes, n payload bytes, the 0x7E mark at index 5+n, then two trailing bytes. For n=3 that is
   * 11 bytes with 0x7E at index 8.
   */
  private final byte frameOverhead = (byte) (minFrameSize+2);
 
  byte[] mergedBuffer;  
  byte[] chunk = new byte[]{};
  byte[] frameBuffer = new byte[1024]; // 프레임을 모으는 더 큰 버퍼
  byte[] remainder = new byte[]{};
  /**
   * Holds every received byte not yet consumed by a delivered frame. Each scan starts over from
   * its index 0.
   */
  byte[] pendingBytes = new byte[]{};
  
  int frameBufferLen=0;
  boolean inFrame = false;
  int scanIndex = 0;    
  int frameLength = 0;
  

  // rx 큐에 쌓인 데이터를 모아 프레임 단위로 잘라 리스너에 전달한다.
  private Runnable readerTask = new Runnable() {
    public void run() {    
      mRunMain = true;
      // Polls the queue without blocking or sleeping until cancel clears mRunMain. Any exception
      // is printed and the loop keeps running.
      while (mRunMain) {  
        try {
          while (rxQueue.size() > 0) {
            mRunflag = true;
            chunk = rxQueue.poll(); // 받은 만큼의 길이만 처리함.

            // 이전 단계에서 남은 데이터와 새로 들어온 데이터를 합치기
            mergedBuffer = new byte[pendingBytes.length + chunk.length];
            System.arraycopy(pendingBytes, 0, mergedBuffer, 0, pendingBytes.length);
            System.arraycopy(chunk, 0, mergedBuffer, pendingBytes.length, chunk.length);
            pendingBytes = mergedBuffer; // 다음을 위해 현재 버퍼 유지

            // Each pass cuts at most one frame from the start of pendingBytes. Passing again lets
            // several frames in one chunk all be delivered.
            while (mRunflag) {

              for (scanIndex = 0; scanIndex < pendingBytes.length; scanIndex++) {
                // 1) 프레임 시작 찾기 
                if (!inFrame) {
                  // Bytes before a 0xBB are skipped here but stay in pendingBytes until a frame is
                  // delivered or the buffer is discarded.
                  if ((byte) (pendingBytes[scanIndex] & 0xFF) == (byte) 0xBB) {
                    frameBuffer[frameBufferLen++] = (byte) 0xBB;
                    inFrame = true;
                  }
                  continue;
                } 

                if(frameBufferLen < prefixSize+headerSize){   //1+4
                  frameBuffer[frameBufferLen++] = (byte) (pendingBytes[scanIndex] & 0xFF); //[1-4]
                  continue;
                }
                else if(frameBufferLen == (prefixSize+headerSize)){ // frameBuffer[0]~[4] : 5 
                  frameBuffer[frameBufferLen++] = (byte) (pendingBytes[scanIndex] & 0xFF); // [5]                     
                  // Runs once byte 5 is stored and reads the length from frameBuffer indices 3 and
                  // 4 through RcpLib.convertByteArrayToInt.
                  frameLength = RcpLib.convertByteArrayToInt(frameBuffer,3, lengthFieldSize); // lengthFieldSize==2
                  // An oversized length drops all pending bytes, including any that follow the bad
                  // header. The check after the loop then sees 0 bytes and resets.
                  if(frameLength > 288){
                    // discard packet
                    frameBufferLen=0;
                    pendingBytes = new byte[]{};
                    break;
                  }
                  else{
                    continue;  
                  }            
                }               
                // 2) 프레임 끝까지 넣고
                frameBuffer[frameBufferLen++] = (byte) (pendingBytes[scanIndex] & 0xFF);
                // Lengths are capped at 288, so a frame reaches at most 296 bytes and this else
                // branch only guards the 1024-byte buffer.
                if(frameBufferLen < 1024){
                  if(frameBufferLen<frameOverhead+frameLength){
                    continue;                                               
                  } else {  
                    // At n+8 bytes the end mark is checked. A mismatch drops pendingBytes, while a
                    // match keeps frameBufferLen full. Either way the loop breaks with scanIndex
                    // on the frame's last byte.
                    if(frameBuffer[prefixSize+headerSize+frameLength] == 0x7E) {   // boundary fit                                         
                    } else{
                      // discard packet
                      frameBufferLen=0;
                      pendingBytes = new byte[]{};
                    }
                  }   
                }  else {
                  // discard packet
                  frameBufferLen=0;
                  pendingBytes = new byte[]{};
                }
                break;
              } // for문

              // On an incomplete pass the partial frame is thrown away, but pendingBytes is kept,
              // so the next chunk is appended and the whole buffer is rescanned. Clearing mRunflag
              // returns to waiting on the queue.
              if(frameBufferLen <frameOverhead+frameLength){   // overhead:8, 
                mRunflag = false;
                frameBuffer = new byte[1024]; // 프레임 버퍼 재초기화
                frameBufferLen = 0;
                inFrame = false;
                frameLength = 0;
              } else {
                // 3) 하나의 프레임 처리 및 초기화
                int len = frameBufferLen;
                // The copy holds exactly frameBufferLen bytes, and the listener runs on this
                // reader thread.
                byte[] frame = new byte[len];
                for (int i = 0; i < len; i++) {
                  frame[i] = frameBuffer[i];
                }							      
                if (bytesListener != null) {
                  bytesListener.onBytesAvailable(frame);
                }							

                // 4) 나머지 데이터를 버퍼로 복사
                int remainderLen = pendingBytes.length - (scanIndex + 1); // 입력의 나머지
                remainder = new byte[remainderLen];
                System.arraycopy(pendingBytes, scanIndex + 1, remainder, 0, remainder.length);
                pendingBytes = remainder; // 버퍼 설정
                frameBuffer = new byte[1024]; // 프레임 버퍼 초기화
                frameBufferLen = 0;

                inFrame = false;
                frameLength = 0;
              }

            }//while문
          } //while문
        } catch (Exception e) {
          e.printStackTrace();
        } 
      } //while문
    }// run함수
  };
  
  /**
   * Must run before open, because open relies on usbManager and serialPort set here. The baud rate
   * is fixed in open.
   */
  public void init(Context context, int speedvalue) {
    global_context = context;           
    createDeviceList();
  }

  public void midToast(final String str, final int shortTime) {
    // Posted to the main looper so the toast is built on the UI thread. The text turns yellow only
    // when the toast exposes its default view.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(global_context, str, shortTime);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (toast.getView() != null) {
          TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
          if (v != null) {
            v.setTextColor(Color.YELLOW);
          }
        }
        toast.show();
      }
    });
  }

  /**
   * Uses only the first port of the first driver. If no port is found, serialPort is left
   * null.
   */
  public void createDeviceList() {
    usbManager = (UsbManager) global_context.getSystemService(Context.USB_SERVICE);
    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);    
    List<UsbSerialPort> combinedPorts = new ArrayList<>();

    for (UsbSerialDriver driver : availableDrivers) {            
      List<UsbSerialPort> ports = driver.getPorts();
      combinedPorts.addAll(ports);
    }
    if (combinedPorts.isEmpty()) {
      serialPort = null;
      return;
    }
    serialPort = combinedPorts.get(0);
    Log.i(logTag,"sPort = " + serialPort.toString());
  }
  
  /**
   * Nulling the field lets open and close call this repeatedly without stopping a manager twice.
   */
  private void stopIoManager() {
    if (ioManager != null) {
      Log.i(logTag, "Stopping io manager ..");
      ioManager.stop();
      ioManager = null;
    }
  }

  /**
   * Returns false when no port was found or openDevice gave no connection. On an IOException the
   * port is closed and nulled, so a later open needs createDeviceList to run again.
   */
  public boolean open() throws RcpException 
  {
    if (serialPort == null) 
    {
      return false;
    } 
    UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
    if (connection == null) 
    {
      return false;
    }
    
    try 
    {
      serialPort.open(connection);     
      serialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
      Log.i(logTag,"Open success..");
      
    } catch (IOException e) {
      Log.e(logTag, "Error setting up device: " + e.getMessage(), e);
      
      // disconnect
      stopIoManager();
      try {
        serialPort.close();
      } catch (IOException e2) {
      }
      serialPort = null;
      initparameters();
      return false;
    }
    
    // connect 
    stopIoManager();
    if (serialPort != null) 
    {
      Log.i(logTag, "Starting io manager ..");
      ioManager = new SerialInputOutputManager(serialPort, ioListener);
      executor.submit(ioManager);      
    }
 
    // The reader thread is started only when none exists. cancel nulls ioThread, so an open after
    // close starts a fresh one.
    if(ioThread == null){
      ioThread = new Thread(readerTask);
      ioThread.start();
    }
    return true;
  }
  
  /**
   * The order matters: stopping the manager ends new input, cancel waits for the reader thread,
   * and only then are the port closed and the buffers reset.
   */
  public void close() throws RcpException {
    
    stopIoManager();
    cancel();
    if (serialPort != null) {
      try {
        serialPort.close();
      } catch (IOException e) {
        // Ignore.
      }
      serialPort = null;
      initparameters();      
    }    
  }

  /**
   * Resets the reassembly buffers, the frame state and the shared rxQueue, so stale bytes never
   * join a later frame.
   */
  public void initparameters(){
    chunk = new byte[]{};
    frameBuffer = new byte[1024];
    remainder = new byte[]{};
    pendingBytes = new byte[]{};
    
    rxQueue.clear();
    mRunflag = false;
    frameBufferLen=0;
    inFrame = false;  
    frameLength = 0;  
  }
  
  /**
   * src must hold at least len bytes. The write uses a 1000 ms timeout, nothing happens without an
   * open port, and a failed write is reported only through a toast with duration 1
   * (Toast.LENGTH_LONG).
   */
  public void send(final byte[] src, int len) throws RcpException {
    final byte[] destinationBuffer = new byte[len];    
    System.arraycopy(src, 0, destinationBuffer, 0, len);    
    
    if (serialPort != null) 
    {
      try {
        serialPort.write(destinationBuffer, 1000);
      } catch (IOException e) {   
        midToast("Failed in sending command. : IO Exception : -1", 1);                 
      }
    }
  }
  
  private Thread ioThread;
  /**
   * The reader loop never checks interruption; it ends because mRunMain is cleared, and join waits
   * for that.
   */
  public void cancel() {
    Log.i(logTag, "Stopping io manager ..");
    mRunMain = false;
    mRunflag = false;

    if (ioThread != null) {
      try {
        ioThread.interrupt();
        if (ioThread.isAlive()) {
          // This will wait for the thread to finish, but be cautious of deadlocks 
          ioThread.join(); 
        }
      } catch (InterruptedException e) {    
        e.printStackTrace();
      }
      ioThread = null; 
    }
  }
  
  /**
   * Called on the reader thread with each complete frame, including its 0xBB prefix and 0x7E end
   * mark.
   */
  private OnBytesAvailableListener bytesListener = null;
 
  public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
    this.bytesListener = listener;
  }
}
