/*
 * Static logger that sends each message to Logcat and, separately, appends it to a text file, with
 * each output gated by its own minimum level. Every d/e/i/v/w call finds its caller's stack frame
 * and turns it into a class.method(line) tag. It then calls Log, logFile, or both. logFile formats
 * a timestamped line and writes it through one lazily opened PrintWriter shared by all threads.
 * init sets the file location and levels and must run before the first file write, because the
 * writer is opened once and later path changes are not applied. recordCrashToFile appends a
 * separate crash report with version, device fields and the stack trace.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {

	// 输出日志级别( 2 3 4 5 6 7 表示( VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT) )
	public static int logLevel = Log.VERBOSE;
	// 文件日志级别
	public static int fileLogLevel = Log.ASSERT;
	// 自定义Log前缀标示
	public static String customTagPrefix = "";
	// 写文件时 打印流
	private static PrintWriter mPrintWriter;
	// 打印日志时间 格式化
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS ", Locale.CHINESE);
	// 文件日志存放目录
	private static String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Log/";
	// 日志文件名称
	private static String logFileName = "filelog.txt";
	
	/**
	 * 可以在application中初始化
	 * 
	 * @param ctx
	 * 上下文   
	 * @param lLevel
	 * 输出日志级别 VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
	 * 2 3 4 5 6 7
	 * @param fLevel
	 * 文件日志输出级别
	 */
	public static void init(Context ctx, int lLevel, int fLevel) {
		logFilePath =  ctx.getFilesDir().getAbsolutePath();
		// File name built from the package name with dots replaced, e.g. com.brasavel.capsule
		// becomes com_brasavel_capsule.txt in the app's private files directory.
		logFileName = ctx.getApplicationInfo().packageName.replace(".", "_")+".txt";
		FileLogger.logLevel = lLevel;
		FileLogger.fileLogLevel = fLevel;
	}

	/**
	 * 
	 * @param logFilePAthName
	 * 日志文件完整路径
	 * @param lLevel
	 * 输出日志级别
	 * @param fLevel
	 * 文件日志输出级别
	 */
	public static void init(String logFilePAthName, int lLevel, int fLevel) {
		// Splits the path at the last slash: "/sdcard/Log/app.txt" gives path "/sdcard/Log" and
		// name "app.txt". A string without "/" makes lastIndexOf return -1, and substring(0, -1)
		// throws.
		int dx = logFilePAthName.lastIndexOf("/");
		logFilePath = logFilePAthName.substring(0, dx);
		logFileName = logFilePAthName.substring(dx + 1);
		FileLogger.logLevel = lLevel;
		FileLogger.fileLogLevel = fLevel;
	}

	public static void d(String content) {
		// The stack walk and tag building run only when at least one output will take the message;
		// each output is then checked on its own. Example: with logLevel WARN and fileLogLevel
		// DEBUG, d messages go only to the file.
		if (logLevel <= Log.DEBUG || fileLogLevel <= Log.DEBUG) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.DEBUG){
				Log.d(tag, content);
			}
			if(fileLogLevel <= Log.DEBUG){
				logFile(Log.DEBUG,tag,content);
			}
		}
	}

	public static void d(String content, Throwable tr) {
		if (logLevel <= Log.DEBUG || fileLogLevel <= Log.DEBUG) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.DEBUG){
				Log.d(tag, content, tr);
			}
			if(fileLogLevel <= Log.DEBUG){
				logFile(Log.DEBUG,tag,content,tr);
			}
		}
	}

	public static void e(String content) {
		if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.ERROR){
				Log.e(tag, content);
			}
			if(fileLogLevel <= Log.ERROR){
				logFile(Log.ERROR,tag,content);
			}
		}
	}

	public static void e(String content, Throwable tr) {
		if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.ERROR){
				Log.e(tag, content, tr);
			}
			if(fileLogLevel <= Log.ERROR){
				logFile(Log.ERROR,tag,content,tr);
			}
		}
	}

	public static void i(String content) {
		if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.INFO){
				Log.i(tag, content);
			}
			if(fileLogLevel <= Log.INFO){
				logFile(Log.INFO,tag,content);
			}
		}
	}

	public static void i(String content, Throwable tr) {
		if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			if(logLevel <= Log.INFO){
				Log.i(tag, content, tr);
			}
			if(fileLogLevel <= Log.INFO){
				logFile(Log.INFO,tag,content,tr);
			}
		}
	}

	public static void v(String content) {
		if (logLevel <= Log.VERBOSE || fileLogLevel <= Log.VERBOSE) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.VERBOSE){
				Log.v(tag, content);
			}
			if(fileLogLevel <= Log.VERBOSE){
				logFile(Log.VERBOSE,tag,content);
			}
		}
	}

	public static void v(String content, Throwable tr) {
		if (logLevel <= Log.VERBOSE ||  fileLogLevel <= Log.VERBOSE) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.VERBOSE){
				Log.v(tag, content, tr);
			}
			if(fileLogLevel <= Log.VERBOSE){
				logFile(Log.VERBOSE,tag,content,tr);
			}
		}
	}

	public static void w(String content) {
		if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.WARN){
				Log.w(tag, content);
			}
			if(fileLogLevel <= Log.WARN){
				logFile(Log.WARN,tag,content);
			}
		}
	}

	public static void w(String content, Throwable tr) {
		if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.WARN){
				Log.w(tag, content, tr);
			}
			if(fileLogLevel <= Log.WARN){
				logFile(Log.WARN,tag,content,tr);
			}
		}
	}

	/**
	 * Logs only the throwable; the file line gets empty content, followed by the stack trace.
	 */
	public static void w(Throwable tr) {
		if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);

			if(logLevel <= Log.WARN){
				Log.w(tag, tr);
			}
			if(fileLogLevel <= Log.WARN){
				logFile(Log.WARN,tag,tr);
			}
		}
	}
	/**
	 * Synchronized so that concurrent first writes open only one writer, which is opened in append
	 * mode as UTF-8 with autoflush. If the file can't be created or opening throws, this returns
	 * null, mPrintWriter stays null, and the next call tries again.
	 */
	private static synchronized PrintWriter createPrinter(){
		if( mPrintWriter == null ){
			try {
				File pd = new File(logFilePath);
				if ( !pd.exists() ){
					pd.mkdirs();
				}
				File logFile = new File(logFilePath, logFileName);
				if (!logFile.exists() ) {
					if (!logFile.createNewFile()){
						return null;
					}
				}
				mPrintWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile,true), "UTF-8"), true);
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		return mPrintWriter;
	}
	
	private static void logFile(int lvl,String tag,String content){
		logFile(lvl,tag,content,null);
	}
	
	private static void logFile(int lvl,String tag,Throwable err){
		logFile(lvl,tag,"",err);
	}
	/**
	 * Synchronized so that lines and stack traces from different threads don't interleave and
	 * DATE_FORMAT is used by one thread at a time. Each entry is shaped "<timestamp> warn: <tag>
	 * <content>", followed by any stack trace. When no writer can be opened, the entry is dropped
	 * without notice.
	 */
	private static synchronized void logFile(int lvl,String tag,String content,Throwable err){
		//写文件
		StringBuilder builder = new StringBuilder();
		builder.append(DATE_FORMAT.format(Calendar.getInstance().getTime()));
		switch(lvl){
			case Log.DEBUG:
				builder.append("debug:");
			break;
			case Log.ERROR:
				builder.append("error:");
				break;
			case Log.INFO:
				builder.append("info:");
				break;
			case Log.VERBOSE:
				builder.append("verbose:");
				break;
			case Log.WARN:
				builder.append("warn:");
				break;
			default:
				builder.append("unkown:");
				break;
		}
		builder.append(" " + tag + "  " + content + "\n");
		PrintWriter writer = createPrinter();
		if(writer != null) {
			writer.write(builder.toString());
			if(err != null) {
				err.printStackTrace(writer);
			}
			writer.flush();
		}
	}

	/**
	 * @return the stack trace element of the method that requests logging
	 */
	public static StackTraceElement getCallerStackTraceElement() {
		// Index 4 assumes the call path is caller, then one of the public d/e/i/v/w methods, then
		// this method, with the first frames taken by the stack retrieval itself. Calling it from
		// any other depth returns a different frame.
		return Thread.currentThread().getStackTrace()[4];
	}

	/**
	 * @param caller
	 *            the stack trace element of the method that requests logging
	 */
	public static String generateTag(StackTraceElement caller) {
		String tag = "%s.%s(L:%d)";
		String callerClazzName = caller.getClassName();
		callerClazzName = callerClazzName.substring(callerClazzName
				.lastIndexOf(".") + 1);
		tag = String.format(tag, callerClazzName, caller.getMethodName(),
				caller.getLineNumber());
		tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":"
				+ tag;
		return tag;
	}
	
	/**
	 * Builds a report of the version name and code, the Build fields and the stack trace, then
	 * appends it to the crash file. If anything in the report step throws, the buffer stays empty,
	 * yet the append below still runs. Nothing is written when external storage isn't mounted.
	 */
	public static void recordCrashToFile(Context context, Throwable ex) {
		StringBuffer stringBuffer = new StringBuffer();
		String packageName = context.getApplicationContext().getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
			String versionName = packageInfo.versionName;
			int versionCode = packageInfo.versionCode;
			String versionInfo = versionName + "/" + versionCode;

			String mobileInfo = getMobileInfo();
			String error = getErrorInfo(ex);
			// Only the first 3000 characters of the stack trace are kept.
			if (error.length() > 3000)
				error = error.substring(0, 3000);

			stringBuffer.append("---------START-----------");
			stringBuffer.append(new Date().toString());
			stringBuffer.append("-------------\r\n");
			stringBuffer.append("\r\n");
			stringBuffer.append("versioninfo:");
			stringBuffer.append(versionInfo);
			stringBuffer.append("\r\n");
			stringBuffer.append("mobileInfo:");
			stringBuffer.append(mobileInfo);
			stringBuffer.append("\r\n");
			stringBuffer.append("errorinfo:");
			stringBuffer.append(error);
			stringBuffer.append("\r\n---------END  -----------");
			stringBuffer.append(new Date().toString());
			stringBuffer.append("---------------------\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Example: package com.brasavel.capsule gives com_brasavel_capsule_crashlog.txt under
		// /Log/Crash/ on external storage.
		String fileName = context.getPackageName().replace(".", "_")  + "_crashlog.txt";
		String path = "";
		PrintWriter pw = null;
		FileWriter writer = null;
		try {
			if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Log/Crash/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				path += fileName;
			} else {
				return;
			}
			if(path == ""){
				return;
			}
			File file = new File(path);
			if (!file.exists()){
				file.createNewFile();
			}
			// Append mode, so reports from earlier crashes stay in the file.
			writer = new FileWriter(file,true);
			pw = new PrintWriter(writer);
			pw.print(stringBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		    
		}finally{
			if(pw!=null){
				pw.close();
			}
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * 获得错误info崩溃信息
	 * 
	 * @param arg1
	 * @return
	 */
	private static String getErrorInfo(Throwable arg1) {
		// Renders the full printStackTrace output, including any causes, into a string.
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		arg1.printStackTrace(pw);
		pw.close();
		String error = writer.toString();
		return error;
	}

	/**
	 * 获得手机info崩溃信息
	 * 
	 * @return
	 */
	private static String getMobileInfo() {
		StringBuffer sb = new StringBuffer();
		try {
			// Reads every static field declared on Build through reflection and outputs one
			// name=value line each. An exception on any field, such as a null value, ends the loop
			// and returns the lines gathered so far.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String name = field.getName();
				String value = field.get(null).toString();
				sb.append(name + "=" + value).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
