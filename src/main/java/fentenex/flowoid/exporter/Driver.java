package fentenex.flowoid.exporter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Driver
{
	
	private int resource;
	private Context context;
	private Integer pid;
	private String netInterface;
	private String filters;
	
	/**
	 * After this many consecutive restarts with the process still dead, the checker stops the
	 * driver instead.
	 */
	private final static int MAX_RESTART_COUNT = 3;
	
	/**
	 * Restarts across all drivers since the last flushUsedDrivers, exposed through
	 * getStatDriverFails.
	 */
	private static int statDriverRestarts = 0;
	
	private int restartCount;
	
	private static ArrayList<Driver> drivers = new ArrayList<Driver>();
	
	private HandlerThread driversCheckingThread;
	private Handler driversCheckingHandler;
	private Runnable driversCheckingRun;
	
	public Driver(Context context, int resource, String netInterface, String filters)
	{
		this.resource = resource;
		this.context = context;
		this.netInterface = netInterface;
		this.filters = filters;
		restartCount = 0;
		pid = -1;
	}
	
	public static Driver use(Context context, int resource, String netInterface, String filters)
	{
		Driver driver = new Driver(context, resource, netInterface, filters);
		// start is only tried once install succeeds, and only started drivers are tracked.
		boolean driverState = driver.install() && driver.start();
		if (driverState)
		{
			synchronized(drivers)
			{
				drivers.add(driver);
			}
			return driver;
		}
		else
		{
			return null;
		}
	}
	
	public static void flushUsedDrivers()
	{
		synchronized(drivers)
		{
			for (Driver driver : drivers)
				driver.stop();
			drivers.clear();
		}
		statDriverRestarts = 0;
	}
	
	private void createDriversCheckingTimer()
	{
		// An interval of 0 turns periodic checking off.
		if(ExporterService.getPrefCheckDriversInterval() == 0)
			return;
		
		// Replaces a previous checking loop so each Driver runs at most one.
		if(driversCheckingHandler != null)
		{
			driversCheckingHandler.removeCallbacks(driversCheckingRun);
			driversCheckingThread.quit();
			driversCheckingHandler = null;
		}
		
		driversCheckingThread = new HandlerThread("DriversCheckingThread");
		driversCheckingThread.start();
		driversCheckingHandler = new Handler(driversCheckingThread.getLooper());
		driversCheckingRun = new Runnable()
		{
			public void run()
			{
				if(ExporterService.isRunning())
				{
					Log.d("THREAD", "Checking drivers");
					synchronized(drivers)
					{
						for (Driver driver : drivers)
							if(!driver.isWorking())
								if(driver.getRestartCount() >= MAX_RESTART_COUNT)
									driver.stop();
								else
								{
									driver.incrementRestartCount();
									driver.start();
									statDriverRestarts++;
								}
							else
								driver.resetRestartCount();
					}
				}
				else
				{
					stop();
				}
				
				// The loop re-posts itself until stop() clears the handler or a restart replaces
				// this loop; the interval is in seconds.
				if(driversCheckingHandler != null && driversCheckingRun == this)
					driversCheckingHandler.postDelayed(this, ExporterService.getPrefCheckDriversInterval()*1000);
			}
		};
		// The first check comes one interval after a start, so that a driver just restarted by this
		// loop is not seen alive before it could fail, which would reset its restart count.
		driversCheckingHandler.postDelayed(driversCheckingRun, ExporterService.getPrefCheckDriversInterval()*1000);
	}
	
	public static int getStatDriverFails()
	{
		return statDriverRestarts;
	}
	
	public String getFilename()
	{
		// Last segment of the resource path, e.g. "res/raw/driver" gives "driver".
		String [] path = context.getResources().getString(resource).split("/");
		return path[path.length-1];
	}
	
	public boolean start()
	{
		boolean startState = false;
		if ( canRunRootCommands() )
		{
			// stop() kills the previously tracked process before a new one is launched.
			if (pid != -1)
				stop();
			
			String logFile = context.getFilesDir().getAbsolutePath()+"/driver_ip.log";
			// The trailing & backgrounds the process so executeAsRoot can read its pid; stderr is
			// appended to the log.
			startState = executeAsRoot(
					context.getFilesDir().getAbsolutePath()+"/"+getFilename() +
					" " + shellQuote(netInterface) + " " + shellQuote(filters) + " 2>> " + logFile + " &"
			);
			Log.d("DRIVER", "Starting - " + pid);
			createDriversCheckingTimer();
		}
		return startState;
	}
	
	/**
	 * Wraps the given value in single quotes so that the shell passes it
	 * as one literal argument.
	 * @param value the argument to quote
	 * @return the quoted argument
	 */
	private static String shellQuote(String value)
	{
		// Null becomes an empty argument. Example: it's becomes 'it'\''s', which closes the quote,
		// adds an escaped quote and reopens.
		if (value == null)
			value = "";
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public boolean stop()
	{
		// The checking loop, if any, ends; with no tracked pid there is nothing to kill, so this
		// reports success.
		if (driversCheckingHandler != null)
		{
			driversCheckingHandler.removeCallbacks(driversCheckingRun);
			driversCheckingThread.quit();
			driversCheckingHandler = null;
		}
		if (pid != -1)
		{
			Log.d("DRIVER", "Stopping - " + pid);
			return executeAsRoot("kill -9 " + pid);
		}
		else
			return true;
	}
	
	public boolean isWorking()
	{
		// The process counts as alive while its /proc entry exists.
		return new File("/proc/" + pid).exists();
	}
	
	public boolean install()
	{
		try
		{
			Resources resources = context.getResources();
			InputStream resdriver = resources.openRawResource(resource);
			OutputStream driver = context.openFileOutput(getFilename(),  Context.MODE_PRIVATE);
			copyFile(resdriver, driver);
			resdriver.close();
			driver.close();
			// The owner needs execute permission to run the copied binary.
			chmodFile(getFilename(), "744");
			return true;
		}
		catch (FileNotFoundException e)
		{
			// A busy file means the binary is currently running, so the existing copy is kept and
			// treated as installed.
			if(e.getMessage().matches(".*file busy.*"))
			{
				Log.w("DRIVER", "Found current activity on the Driver file. Not overriden.");
				return true;
			}
			else
				e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Function used to copy the file from the application resources to the internal android filesystem.
	 * @param in the in stream
	 * @param out the out stream
	 * @throws IOException 
	 */
	private void copyFile (InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		
		while ( ( read=in.read(buffer)) != -1 )
			out.write(buffer, 0, read);
	}

	/**
	 * Implements a basic chmod of the given file.
	 * @param filename name of the file to chmod
	 * @param mode should be of an octal form (for example "644").
	 * It can be less than 3 digits.
	 */
	private void chmodFile(String filename, String mode)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(
					"chmod " + mode + " " + context.getFilesDir().getAbsolutePath()+"/"+filename
			);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			char [] buffer = new char [4096];
			StringBuffer output = new StringBuffer();
			int read;
			// Output is drained before waitFor so the child cannot block on a full pipe.
			while ( ( read=br.read(buffer) ) > 0)
				output.append(buffer, 0, read);
			br.close();
			p.waitFor();
		}
		catch (IOException e)
		{
			// Rethrown unchecked, so install's IOException handler does not catch it.
			throw new RuntimeException(e);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public void incrementRestartCount()
	{
		restartCount++;
	}
	
	public void resetRestartCount()
	{
		restartCount = 0;
	}
	
	public int getRestartCount()
	{
		return restartCount;
	}
	
	public boolean canRunRootCommands()
	{
		boolean retval = false;
		Process suProcess;
		try
		{
			// Root is confirmed by running id under su and looking for uid=0; a null line means su
			// gave no shell.
			suProcess = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
			DataInputStream osRes = new DataInputStream(suProcess.getInputStream());
			
			if ( null != os && null != osRes )
			{
				// getting the id of the current user to check
				os.writeBytes("id\n");
				os.flush();
				String currUid=osRes.readLine();
				boolean exitSu=false;
				if (null == currUid) {
					retval=false;
					exitSu=false;
					Log.d("ROOT", "Can't get root access or denied by user");
				}
				else if (true == currUid.contains("uid=0")) {
					retval=true;
					exitSu=true;
					Log.d("ROOT", "Root access granted");
				}
				else {
					retval=false;
					exitSu=true;
					Log.d("ROOT", "Root access rejected: " + currUid);
				}
				
				if (exitSu) {
					os.writeBytes("exit\n");
					os.flush();
				}
			}
			// Ends the shell and closes its streams; the answer has been read.
			suProcess.destroy();
		}
		catch (Exception e)
		{
			// Can't get root !
			retval=false;
			Log.d("ROOT", "Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage());
		}
		
		return retval;
	}
	
	public boolean executeAsRoot(String command)
	{
		boolean retval = false;
		
		try
		{
			synchronized(this)
			{
				Process suProcess = Runtime.getRuntime().exec("su");
				
				DataInputStream input = new DataInputStream(suProcess.getInputStream()); 
				DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
				
				os.writeBytes(command + "\n");
				// Prints the pid of the last background job; it is only read back for commands
				// ending with &.
				os.writeBytes("echo $!\n");
				os.flush();
				
				// a background command prints its pid through "echo $!"
				if(command.endsWith("&"))
					pid = Integer.parseInt(input.readLine());
				
				os.writeBytes("exit\n");
				os.flush();
				
				try
				{
					int suProcessRetval = suProcess.waitFor();
					retval = (suProcessRetval==0);
				}
				catch (Exception ex)
				{
					Log.e("ROOT", "Error executing root action", ex);
				}
			}
		}
		catch (IOException ex)
		{
			Log.w("ROOT", "Can't get root access", ex);
		}
		catch (SecurityException ex)
		{
			Log.w("ROOT", "Can't get root access", ex);
		}
		catch (Exception ex)
		{
			Log.w("ROOT", "Error executing internal operation", ex);
		}
		
		return retval;
	}
}
