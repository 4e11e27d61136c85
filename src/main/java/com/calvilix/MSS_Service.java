package com.calvilix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class MSS_Service extends Service {
	public final int TIME_OUT = 1500;
	public final  String IP=System.getProperty("mss.ip", "192.168.10.1");
	public static final int ALIVE_PORT=8041;
	public static final int COMMAND_PORT=8051;
	public static final int IMAGE_PORT=8061;
	/**
	 * Command framing: 6-byte header whose byte at index 5 is the body length, then the body, then
	 * 2 tail bytes. A 4-byte body gives a 12-byte packet.
	 */
	public final int HEADER_SIZE=6;
	public final int TAIL_SIZE=2;
	public final int BODY_SIZE_POS=5;
	public static final String CONNECT = "Connect";
	public static final String SOCKET_ERROR = "Socket_Error";
	public static final String PACKET = "Packet";

	public static final String CONNECT_STATE = "com.MSS.action.CONNECT_STATE"; 
	public static final String READ_COMMAND_PACKET = "com.MSS.action.READ_COMMAND_PACEKT";	
	public static final String READ_IMAGE_DATA = "com.MSS.action.READ_IMAGE_DATA";
	
 	
 	public static byte[] image_data=null;  
	public static int image_size=0;

	Handler mHandler;
	boolean mReadFlag = false;
	Socket mImageSock;
	Socket mCommandSock;
	InputStream mCommandIS = null;
	OutputStream mCommandOS = null;
	InputStream mImageIS = null;	
	Timer mTimer = null;

	//Binder
	private final IBinder mBinder = new MSS_ServiceBinder();
	public class MSS_ServiceBinder extends Binder {
		MSS_Service getService() {
			//Return this instance of MSS so clients can call public methods
			return MSS_Service.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//UDP Start/////////
	public static boolean BROADCAST=false;
	//receive data packet	
	DatagramSocket send_socket=null;
	DatagramSocket receive_socket=null;
	DatagramPacket sendpacket=null;
	DatagramPacket receivepacket=null;
	
	ThreadMSSDevice udp_thread=null;//UDP search thread
	///////////////////////////////////////////////////////////////////////////
	public void closeUDP(){
		if(udp_thread!=null&&udp_thread.isAlive()){//if udp_thread is being alive
			udp_thread.interrupt();
			udp_thread=null;
		}
		if(send_socket!=null&&!send_socket.isClosed()){//if Socket is not being closed
			send_socket.close();
			send_socket=null;
			sendpacket=null;
		}
		if(receive_socket!=null&&!receive_socket.isClosed()){//if Socket is not being closed
			receive_socket.close();
			receive_socket=null;
			receivepacket=null;
		}
		System.gc();
		Log.d("UDP","close");
	}
	/**
	 * Sends "REQ" to addr:11000 and listens on local port 11000. closeUDP runs first so the old
	 * receive socket frees the port; if binding still fails, the exception is logged and no thread
	 * starts.
	 */
	public void connectUDP(String addr){
		if(addr==null) return;
		closeUDP();
		byte[] buf;
		try{
           	InetAddress destAddr=InetAddress.getByName(addr);
           	
           	send_socket=new DatagramSocket();
           	send_socket.setBroadcast(true);
           	buf=new byte[3];
           	buf[0]=(byte)'R';
           	buf[1]=(byte)'E';
           	buf[2]=(byte)'Q';
           	
           	sendpacket= new DatagramPacket(buf,buf.length,destAddr,11000);
           	
 			receive_socket= new DatagramSocket(11000);//Broadcast
 			receive_socket.setBroadcast(true);
 			buf=new byte[7];
 			receivepacket= new DatagramPacket(buf, buf.length);
 			receive_socket.setSoTimeout(500);//Setting timeout in Broadcasting
	
 			udp_thread= new ThreadMSSDevice();//Start UDP
 			udp_thread.start(); //exec
 			Log.d("UDP","Start");
 		}catch(Exception e){
 			e.printStackTrace();
 		}
	}
	class ThreadMSSDevice extends Thread{
		@Override
		public void run(){
			byte[] buf;
			int i,j,cnt,exit_cnt;
			byte[] help={'M','S'};
			String strIP;
			long delay =200;// ms	
			cnt=0;exit_cnt=0;
			// At most 10 passes. Only the first 5 send a request, each after a 200 ms sleep. A 500
			// ms receive timeout lands in the IOException catch and still counts as a pass, so a
			// silent network ends after about 6 s.
			while(exit_cnt<10&&!isInterrupted()){
				try{
					try{
						String strMsg="";
						if(cnt<5){
							sleep(delay);
							send_socket.send(sendpacket);//send request packet
							cnt++;
						}
						//Receive Socket
						receive_socket.receive(receivepacket);
						//Get ReceivePacket	
						buf=receivepacket.getData();
						String strSocket=receivepacket.getAddress().toString();
						Log.d("UDP", strSocket);
						//check that buff match 'MS'
						for(i=0;i<help.length;i++) 
							if(help[i]!=buf[i]) break;//if not Input "MS" 
						// Only replies starting with "MS" count. Text up to the first byte 10 (or
						// all bytes received) is kept, then the sender address string is appended.
						if(i==help.length){//if Input "MS" at 
							strIP=receivepacket.getAddress().toString();
							for(j=0;j<receivepacket.getLength();j++)
								if(buf[j]!=10) strMsg+=String.format("%c", buf[j]);
								else break;
							//strMsg=reply text+IP
							strMsg+=strIP;
							Log.d("Receive","ACK Received address : "+strIP);
							if(mHandler!=null){//if handler is being used 	
								Message msg=Message.obtain();
								msg.what=packetCommand.GET_IP;
								msg.obj=strMsg;//strIP-MS[IP]
								mHandler.sendMessage(msg);
								// After a reported reply, no more requests are sent; the loop
								// keeps listening until its passes run out.
								cnt=5;
							}
						}
						cnt++;
					}catch(IOException ioe){ioe.printStackTrace();}
				}catch(InterruptedException e){
					e.printStackTrace(); break;
				}
				exit_cnt++;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//UDP End/////////
	///////////////////////////////////////////////////////////////////////////
	
    static boolean error;//No connected
    public static boolean mLive;//On Live 
	public static boolean mDecoding = false;//On Decoding


	@Override
	public void onCreate() {
		
		mLive = false;
		mDecoding = false;
		MSSConnect.CONNECT = false;
		// Sized to match the 150000-byte read buffers in ImageThread.
		image_data= new byte[150000];
	}
	/**
	 * close() first stops the old read threads and streams, so only one set of sockets is live.
	 */
	public void connect(){
		error = true;
		close();
		threadConnect = new ConnectThread();
		threadConnect.start();		
	}
	@Override
	public void onDestroy() {
		close();
		closeUDP();
		image_data=null;
	}

	public void setHandler(Handler handler) {
		mHandler = null;
		mHandler = handler;
	}
	public boolean isHandlerNull() {
		return mHandler==null;
	}
	/**
	 * Opens the image socket first, then the command socket, each with wait_time ms. Any failure
	 * closes both and returns false; error is cleared only on success.
	 */
	private boolean connect(String strIP, int image_port, int command_port, int wait_time) {//If success to connect, it returns true value
		boolean ret = false;
		if (strIP != null) {
			try {
				mImageSock = new Socket();
				SocketAddress image_addr = new InetSocketAddress(strIP, image_port);
				mImageSock.setTcpNoDelay(true);
				mImageSock.connect(image_addr, wait_time);
				if (mImageSock.isConnected()) {
					mImageIS = mImageSock.getInputStream();
				}
				
				mCommandSock = new Socket();
				SocketAddress command_addr = new InetSocketAddress(strIP, command_port);
				mCommandSock.setTcpNoDelay(true);
				mCommandSock.connect(command_addr, wait_time);
				
				if (mCommandSock != null && mCommandSock.isConnected()) {
					mCommandIS = mCommandSock.getInputStream();
					mCommandOS = mCommandSock.getOutputStream();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.d("network", "UnknownHostException : "+e.toString());
				close();
				return ret;
			} catch (IOException e) {//connect or stream error
				e.printStackTrace();
				Log.d("network", "IOException : "+e.toString());
				close();
				return ret;
			}catch (NullPointerException e) {
				Log.d("network", "NullPointerException");
				close();
				return ret;
			}
			error = false;
			ret = true;
		}
		return ret;
	}
	public void close() {
		// Set first so read threads failing on the streams closed below skip reporting and skip
		// calling close again.
		error = true;//flag in Error
		mReadFlag = false;//Stop Reading socket
		MSSConnect.CONNECT = false;//close connect
		// A pending reply timer belongs to this connection, so it must not fire on the next one.
		cancelTimer();
		System.gc();//Garbage Collection
		
		try {
			if (mImageIS != null) mImageIS.close();
			//command
			if (mCommandIS != null) mCommandIS.close();
			if (mCommandOS != null) mCommandOS.close();
		} catch (IOException e) {//input/output cannot close
			e.printStackTrace();
		}
		
		if (mImageSock != null) {//Image Socket
			if (mImageSock.isConnected()) {//connected
				try {
					mImageSock.close();//Close Image
				} catch (IOException e) {//cannot close
					e.printStackTrace();
				}
			}
			mImageSock = null;
		}
		if (mCommandSock != null) {
			if (mCommandSock.isConnected()) {
				try {
					mCommandSock.close();//Close Command
				} catch (IOException e) {//cannot close
					e.printStackTrace();
				}
			}
			mCommandSock = null;
		}
		Log.d("Socket", "close");
		System.gc();
		// Blocks the caller 200 ms; this also runs on read threads and the timer thread.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Silently dropped while a write is running, while disconnected, or while a reply timer is
	 * pending. Only one timed request is outstanding at a time.
	 */
	public void sendReqSetPacket(byte category, byte cmd, byte[] data, byte dataSize) throws RemoteException {//Packet Send for resetting
		//call class packetProc.reqSetPacket
		//Packet Setting
		if (!threadWrite.isAlive() && MSSConnect.CONNECT &&  mTimer==null) {//If Connect is true
			byte[] packet = packetProc.reqSetPacket(category, cmd, data, dataSize);
			
			threadWrite = new WriteThread();
			threadWrite.setPacket(packet);//In WriteThread Send Packet Size(Command, Data)
			threadWrite.start();
			
			// Lens and LED-mode requests get no reply timer, so later requests are not blocked waiting for
			// their answer.
			if(category!=packetCommand.CATEGORY_LEDMODE && category!=packetCommand.CATEGORY_LENS){//no timeout check for lens and LED mode
				mTimer = new Timer();
				mTimer.schedule(new TimeOutTask(), TIME_OUT);//Check timeout in sending
			}
		}
	}
	
	public void sendReqGetPacket(byte category) throws RemoteException {//Packet Send for Getting Status
		//call class packetProc.reqGetPacket 
		//Packet Setting
		if (!threadWrite.isAlive() && MSSConnect.CONNECT &&  mTimer==null) {
			byte[] packet = packetProc.reqGetPacket(category);
			
			threadWrite = new WriteThread();
			threadWrite.setPacket(packet);//In WriteThread Send Packet Size(Command, Data)
			threadWrite.start();
			
			mTimer = new Timer();
			mTimer.schedule(new TimeOutTask(), TIME_OUT);//Check Timeout in sending
		}
	}
	
	public void sendAckPacket(byte[] packet) {//Ack sending
		//call class packetProc.ackPacket 
		//Packet Setting
		if (!threadWrite.isAlive() && MSSConnect.CONNECT) {
			// Acks ignore the reply timer, so they can go out while a request is pending.
			byte[] ack_packet = packetProc.ackPacket(packet, packet.length);
			
			threadWrite = new WriteThread();
			threadWrite.setPacket(ack_packet);//In WriteThread Send Packet Size(Command, Data)
			threadWrite.start();
		}
	}
	
	/**
	 * Starts as an unstarted thread so the first isAlive() check is false.
	 */
	WriteThread threadWrite = new WriteThread();//Socket Write
	
	class WriteThread extends Thread {
		byte[] packet;
		@Override
		public void run() {
			try {
				// Returns only when error is set and no packet is held; a held packet is written
				// even after an error.
				if(error && packet==null) return;
				
				String str = "";
				for (int i=0;i<packet.length; i++) {
					String t = String.format("%d ", packet[i]);
					str += t;
				}
				Log.d("packet", "Send :\t\t" + str);
				
				mCommandOS.write(packet);//Write Packet
				mCommandOS.flush();
			} catch (IOException e) {//cannot write packet
				Log.d("network", e.getMessage());
				e.printStackTrace();
			}
			packet=null;
		}
		public void setPacket(byte[] set) {
			// Copies the array so the caller may reuse its buffer.
			this.packet = new byte[set.length];
			System.arraycopy(set, 0, this.packet, 0, set.length);
		}
	}
	
	/**
	 * Cancels the reply timer. The read thread, the timer thread and close all come here, so they
	 * never act on the same timer twice. Returns false when there was none.
	 */
	synchronized boolean cancelTimer() {
		if (mTimer == null) return false;
		mTimer.cancel();
		mTimer = null;
		return true;
	}

	/**
	 * Fires when no valid reply arrives within TIME_OUT ms (1500). It reports a socket error and
	 * drops the whole connection.
	 */
	class TimeOutTask extends TimerTask {
		@Override
		public void run() {//Time out
			// A reply or close that cancelled the timer first leaves nothing to do.
			if (!cancelTimer()) return;
			Log.d("Socket", "TimeOut");
			error = true;//Socket Com Error
			
			if(!(mHandler==null)) {
				mHandler.sendEmptyMessage(packetCommand.SOCKET_ERROR);//socket error
			}
			
			close();//Close Socket
		}
	}
	
	ConnectThread threadConnect=null;
	
	class ConnectThread extends Thread {//Connect, then wait until at least 500ms have passed
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			MSSConnect.CONNECT = connect(IP, IMAGE_PORT, COMMAND_PORT, 3000);//Image or Command Port
			if (MSSConnect.CONNECT) {
				mReadFlag = true;//Reading socket
				threadReadImg = new ImageThread();
				threadReadImg.start();
				
				threadReadCommand = new CommandThread();
				threadReadCommand.start();
			}
			
			// Example: connect took 120 ms, so sleep 380; took 700 ms, so no sleep.
			long time = 500-(System.currentTimeMillis()-curTime);
			if(time<0) time=0;
			try {
				sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!(mHandler==null)){
				if(MSSConnect.CONNECT)//if connection is true
					mHandler.sendEmptyMessage(packetCommand.CONNECT);//Socket is connected
				else
					mHandler.sendEmptyMessage(packetCommand.DISCONNECT);//Socket is disconnected
			}
			Log.d("Thread", "connect exit");
		}
	}
	
	CommandThread threadReadCommand=null;

	class CommandThread extends Thread {
	    //Read Socket
		@Override
		public void run() {
			int i, j;
			int read_size, revSize = 0;
			byte[] block_packet, revPacket = new byte[HEADER_SIZE];
			
			while (mReadFlag) {
				try {
					if (revSize == 0) {//Reading Header
						revPacket[0] = 0;
						// Discards bytes until one equals 100, which is taken as the header start.
						while (revPacket[0] != 100) {
							if (mCommandIS.available() > 0) {//if reading InputStream
								mCommandIS.read(revPacket, 0, 1);
							} else sleep(100);//Sleep 100ms
						}
						
						read_size = HEADER_SIZE-1;
						
						i = 1;
						while (read_size > 0) {//rest of header
							if (mCommandIS.available() > 0) {
								j = mCommandIS.read(revPacket, i, read_size);
								read_size -= j;
								i += j;
							} else sleep(10);
						}
						// Remaining bytes are body plus tail. Body 4 gives 6, so the block below
						// is 6 + 6 = 12 bytes.
						revSize = revPacket[BODY_SIZE_POS] + TAIL_SIZE;//body size is at BODY_SIZE_POS
					} else {//Read body and tail
						read_size = revSize;
						
						i = HEADER_SIZE;
						block_packet = new byte[revSize+HEADER_SIZE];
						System.arraycopy(revPacket, 0, block_packet, 0, HEADER_SIZE);//Header Size Copy
						
						while (read_size > 0) {//Read Packet
							if (mCommandIS.available() > 0) {
								j = mCommandIS.read(block_packet, i, read_size);
								read_size -= j;
								i += j;
							} else sleep(10);
						}
						
						// Only packets passing integrityPacket are dispatched. Any valid packet
						// cancels the reply timer, and its byte 3 becomes msg.what.
						if (packetProc.integrityPacket(block_packet, block_packet.length)==1) {//valid packet
							cancelTimer();//response arrived, cancel timeout
							if(mHandler!=null){
								Message msg = Message.obtain();
								msg.what=block_packet[3];
								msg.obj=block_packet;
								mHandler.sendMessage(msg);
							}
							
							
							String str=new String();
							for(i=0;i<block_packet.length;i++){
								str+=String.format("%d ", block_packet[i]);
							}
							Log.d("packet", "Recieve : " + str);
						}
						revSize = 0;//All Packet Read
					}
				} catch (Exception e) {
					// Only the first thread to fail reports and closes; the other finds error set
					// and just exits.
					if (!error) {
						error = true;
						
						if (!(mHandler==null)) {
							mHandler.sendEmptyMessage(packetCommand.SOCKET_ERROR);
						}
						Log.d("Socket", e.toString());
						close();//Close in Stop Reading
					}
					break;
				}
			}
			System.gc();//Release Garbage Collection
			Log.d("Thread", "command exit");
		}
	}
	
	ImageThread threadReadImg=null;
	
	class ImageThread extends Thread {
	    //Read Socket
		@Override
		public void run() {
			int i, rest_size, read_size, rev_size;
			byte[] rev_buf = new byte[150000];
			byte[] jpg_buf = new byte[150000];
			// Image header is 13 bytes: "@@SIZE", then 6 ASCII digits, then one more byte.
			byte header[] = new byte[13];
			byte[] start_flag = new byte[6];
			boolean update = false;
			rev_size = 0;
			int jpg_size = 0;
			image_size = 0;
			
			start_flag[0] = '@';
			start_flag[1] = '@';
			start_flag[2] = 'S';
			start_flag[3] = 'I';
			start_flag[4] = 'Z';
			start_flag[5] = 'E';
			
			long s = System.currentTimeMillis();
			long gap = s;
			long now;
			int frame = 0;
			
			while (mReadFlag) {
				try {
					// Publishes to the shared image_data only while no decode is running, so a
					// frame being decoded is not overwritten. A ready frame waits with update set.
					if (update && !mDecoding) {
						image_size = jpg_size;
						System.arraycopy(jpg_buf, 0, image_data, 0, image_size);
						//notify that a new image is ready
						if(mHandler!=null){//Handler is not null
							mHandler.sendEmptyMessage(packetCommand.UPDATE_IMAGE);
						}

						update = false;
					}

					if (rev_size == 0) {//read header
						rest_size = 13;
						i = 0;//position
						while (rest_size > 0) {
							if (mImageIS.available() > 0) {//if Image InputStream is being inputted
								read_size = mImageIS.read(header, i, rest_size);
								rest_size -= read_size;
								i += read_size;
							} else 
								try {
									sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
						
						for (i=0;i<6; i++) 
							if (header[i] != start_flag[i]) break;
						
						// Example: digits "001234" give 1234. Without the flag, rev_size stays 0
						// and the next 13 bytes are read as a header.
						if (i == 6) {//start flag matched, parse decimal image size
							rev_size = (header[6] - 48) * 100000 + (header[7] - 48) * 10000
								+ (header[8] - 48) * 1000 + (header[9] - 48) * 100
								+ (header[10] - 48) * 10 + (header[11] - 48)
								;
							// Keeps the body within the 150000-byte buffers.
							if (rev_size < 0 || rev_size > rev_buf.length) {
								rev_size = 0;
								throw new IOException("Invalid image size in header");
							}
						}
					} else {//read image body
						rest_size = rev_size;
						i = 0;
						
						while (rest_size > 0) {
							if (mImageIS.available() > 0) {
								read_size = mImageIS.read(rev_buf, i, rest_size);
								rest_size -= read_size;
								i += read_size;
							} else 
								try {
									sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
						// Frames received while not live are read and discarded.
						if(mLive) {
							jpg_size=rev_size;
							System.arraycopy(rev_buf,0,jpg_buf, 0,rev_size);
							update=true;
							
							//FPS log
							frame++;
							now = System.currentTimeMillis();
							
							// A gap over 2 s logs the delay and restarts the frame count;
							// otherwise frames per second are logged each second.
							if(now - gap > 2000){
								String msg = String.format( "delay %fs", (float)(now-gap)/1000 );
								Log.d("image", msg);
								frame = 0;
							}
							else if(now - s >= 1000){
								String msg = String.format("%dfps", frame);
								Log.d("image", msg);
								s = now;
								frame = 0;
							}
							
							gap = now;
						}

						rev_size = 0;
					}
				} catch (Exception e) {
					if (!error) {
						error = true;
						if (!(mHandler==null)) {
							mHandler.sendEmptyMessage(packetCommand.SOCKET_ERROR);
						}
						
						Log.d("Socket", e.toString());
						close();
					}
					break;
				}
			}
			
			System.gc();//Release Garbage Collection
			Log.d("Thread", "image exit");
		}
	}
}
