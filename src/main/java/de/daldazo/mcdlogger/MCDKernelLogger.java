/*
 * Writes level-filtered, formatted log lines to a file and rolls that file into numbered backups
 * once it grows too large. Each public level method checks its threshold, then calls log, which
 * takes the fair lock, formats the line with the caller's file, line and method, optionally echoes
 * it to the console, rolls over once the file has reached maxFileSize, then appends and flushes.
 * setFile and setLayout must both be called before any message passes the level check, because log
 * relies on fileName, writer and layout. Rollover shifts backups named fileBasePath + fileBaseName
 * + ".lgN" up by one and drops the oldest.
 */
package de.daldazo.mcdlogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MCDKernelLogger {
	/**
	 * Thresholds are compared with >=, so a higher level enables more output; INFO and MESSAGE
	 * share 5, and setting OFF disables every method because ERROR, at 3, is the lowest check.
	 */
	public static final int OFF     =  0; 
	public static final int ERROR   =  3;	
	public static final int WARN    =  4;
	public static final int INFO    =  5;
	public static final int MESSAGE =  5;
	public static final int TRACE   =  7;
	public static final int DEBUG   = 15; 

	/**
	 * A fair lock hands the lock to waiting threads in arrival order; it serializes formatting,
	 * the size check, rollover and writing, so lines never interleave.
	 */
	private final Lock mutex = new ReentrantLock(true);
	
	private BufferedWriter writer;
	/**
	 * With the default ERROR only error() produces output until setLevel raises the level.
	 */
	private int            logLevel = ERROR;  
	
	private String fileBaseName;
	private String fileBasePath;

	/**
	 * While this stays 0 the check in log is always true, so every call rolls over.
	 */
	private long maxFileSize;
	/**
	 * With 0 no backups are made; rollOver only reopens the same file in append mode, so the file
	 * keeps growing.
	 */
	private int  maxBackupIndex;
	private String fileName;
	/**
	 * Format pattern for String.format with seven arguments in this order: level letter,
	 * timestamp, thread name, source file, line number, method name, message, e.g. "%1$s %2$s
	 * [%3$s] %4$s:%5$d %6$s %7$s".
	 */
	private String layout;
	
	/**
	 * HH gives hours 0 to 23, so midnight prints as 00. Each logger has its own, used only under
	 * its own lock, as a SimpleDateFormat must not be shared between threads.
	 */
	private DateFormat dateFormat = new SimpleDateFormat( 
			"yyMMdd HHmmss.SSS" ,Locale.GERMAN);	
	
	private boolean consoleOutput = false;
	
	
	/**
	 * 
	 * initialize a new logger instance. 
	 * 
	 * fileBaseName and fileBasePath are used to build the names of the
	 * backup files created on roll over, e.g. fileBasePath/fileBaseName.lg1
	 * 
	 * @param fileBaseName base name of the backup files, a leading '/' is removed
	 * @param fileBasePath directory of the backup files, a trailing '/' is added if missing
	 */
	public MCDKernelLogger(String fileBaseName, String fileBasePath){
		// Example: ("/app", "/var/log") gives fileBasePath "/var/log/" and fileBaseName "app", so
		// the first backup is "/var/log/app.lg1".
		this.fileBaseName = fileBaseName;
		this.fileBasePath = fileBasePath;
		
		if ( !this.fileBasePath.endsWith("/") ){
			this.fileBasePath += "/";
		}
		
		if ( this.fileBaseName.startsWith("/") ){
			this.fileBaseName = this.fileBaseName.substring(1, this.fileBaseName.length());
		}
		
	}
	
	public boolean isMessageEnabled(){
		return (logLevel >= MESSAGE);
	}
	
	public boolean isInfoEnabled(){
		return (logLevel >= INFO);
	}
	
	public boolean isErrorEnabled(){
		return (logLevel >= ERROR);
	}
	
	public boolean isWarnEnabled(){
		return (logLevel >= WARN);
	}
	
	public boolean isDebugEnabled(){
		return (logLevel >= DEBUG);
	}
	
	public boolean isTraceEnabled(){
		return (logLevel >= TRACE);
	}
		
	private void log(String message, int lvl){
		try{
			mutex.lock();
			
			String logMsg = this.format(message, lvl);
			
			if ( consoleOutput ){
				System.out.println(logMsg);
			}
			
			File file = new File(fileName);
			// The size is read from disk before writing, which is accurate because each line is
			// flushed; the file can still exceed the limit by one line.
			if ( file.length() >= maxFileSize ){
				rollOver();
			}
			
			writer.write(logMsg);
			
			writer.newLine();
			writer.flush();
		}catch(Exception e){
			System.out.println("error in logging occured...");
			e.printStackTrace();
		}finally{
			mutex.unlock();
		}
	}
	
	private String format(String message, int logLevel){
		   // index 4: the caller of the public logging method
		   StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		   // stack[0] is getStackTrace, [1] format, [2] log, [3] the public level method and [4]
		   // its caller, so this only works when format is reached through that exact chain.
		   StackTraceElement caller = stack[4];
		 
		   String fileName = caller.getFileName();
		   if ( fileName == null || fileName.isEmpty() ){
			   // Fallback for frames without source file information.
			   fileName = caller.getClassName() + ".java";
		   }
		  
		   Object[] objectArray  = { getLogLvlChar(logLevel), 
				                     dateFormat.format(new Date()),
				                     Thread.currentThread().getName(),
				                     fileName,
				                     caller.getLineNumber(),
				                     caller.getMethodName(),
				                     message };
				
		   return String.format(layout, objectArray);
	}
	
	private String getLogLvlChar(int logLevel){
		// Levels not listed, such as OFF or a custom value, get an empty letter.
		String r = ""; 		
	
		if ( logLevel == ERROR ){
			r = "E";
		}
		else if ( logLevel == WARN ){
			r = "W";				
		}
		else if ( logLevel == INFO || logLevel == MESSAGE ){
			r = "I";
		}
		else if ( logLevel == DEBUG ){
			r = "D";
		}
		else if ( logLevel == TRACE ){
			r = "T";			
		}
		
		return r;
	}
	
	public void debug(String debugMessage){
		if ( this.isDebugEnabled() ){
			this.log(debugMessage, MCDKernelLogger.DEBUG);
		}
	}

	public void message(String message){
		if ( this.isMessageEnabled() ){
			this.log(message, MCDKernelLogger.MESSAGE);
		}
	}
	
	public void info(String str){
		if ( this.isInfoEnabled() ){
			// Logs at MESSAGE, which equals INFO, so the letter is "I" either way.
			this.log(str, MCDKernelLogger.MESSAGE);
		}
	}
	
	public void error(String str){
		if ( this.isErrorEnabled() ){
			this.log(str, MCDKernelLogger.ERROR);
		}
	}
	
	public void warn(String str){
		if ( this.isWarnEnabled() ){
			this.log(str, MCDKernelLogger.WARN);
		}
	}
	
	public void trace(String str){
		if ( this.isTraceEnabled() ){
			this.log(str, MCDKernelLogger.TRACE);
		}
	}
	
	public void setLevel(int level){
		this.logLevel = level;
	}
	
	public int getLevel(){
		return this.logLevel ;
	}
	
	private void openFile() throws IOException{
		if ( this.writer != null ){
		   this.closeFile();	
		}
		// Append mode keeps existing content when the same file is reopened after setFile or a
		// rollover without backups.
		writer = new BufferedWriter(new FileWriter(fileName, true));		
	}

	private void rollOver() throws IOException{

	    File target;
	    File file;
	    
	    System.out.println("rollOver() reached, fileBaseName: " + fileBaseName);
	    
	    // Example with maxBackupIndex 3: .lg3 is deleted, .lg2 becomes .lg3, .lg1 becomes .lg2,
	    // the current file becomes .lg1, and openFile then creates a fresh fileName.
	    if (maxBackupIndex > 0) {
	      // Delete the oldest backup file.
	      file = new File(fileBasePath + fileBaseName + ".lg" + maxBackupIndex);
	      if (file.exists()){
	        file.delete();
	      }

	      // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
	      for (int i = maxBackupIndex - 1; i >= 1; i--){
	        file = new File(fileBasePath + fileBaseName + ".lg" + i);
	        if (file.exists()) {
	          target = new File(fileBasePath + fileBaseName + ".lg" + (i + 1));
	          System.out.println("Renaming file " + file + " to " + target);
	          file.renameTo(target);
	        }
	      }

	      // Rename fileName to fileBaseName.lg1
	      file = new File(fileBasePath + fileBaseName + ".lg" + 1);

	      // The writer is closed before the rename so buffered data reaches the file and the
	      // handle is released.
	      this.closeFile();

	      target = new File(this.fileName);
	      System.out.println("Renaming file " + target + " to " + file);
	      target.renameTo(file);
	    }
	    
	    this.openFile();
	}
	
	
	
	public void setMaxFileSize(long maxFileSize){
		this.maxFileSize = maxFileSize;
	}
	
	public long getMaxFileSize(){
		return this.maxFileSize;
	}
	
	public void setMaxBackupIndex(int maxBackupIndex){
		this.maxBackupIndex = maxBackupIndex;
	}
	
	/**
	 * sets log output filename
	 * @param fileName
	 * @param extension either with or without '.'
	 */
	public void setFile(String fileName, String extension){
		try{
			mutex.lock();
			
			// ("app", "log"), ("app.", "log") and ("app", ".log") all give "app.log".
			if ( !fileName.endsWith(".") && !extension.startsWith(".") ){
				extension = '.' + extension; 
			}
			
			this.fileName = fileName + extension;			
			
			// openFile closes any previous writer first, so switching files never leaves two
			// writers open.
			this.openFile();		
		}catch(IOException e){
			System.out.println("can not open new file: " + this.fileName );
			e.printStackTrace();
		}finally{
			mutex.unlock();
		}
	}
	
	private void closeFile(){
		try{
			writer.close();
		}catch(IOException e){
			System.out.println("close() call failed.");
			e.printStackTrace();
		}
	}
	
	public void shutdown(){
		try{
		   mutex.lock();	
		   this.closeFile();
		}catch(Exception e){
			System.out.println("can not close file");
			e.printStackTrace();
		}finally{
			mutex.unlock();
		}		
	}
	
	public void setLayout(String layout){
		this.layout = layout;
	}

	public void setConsoleOutput(boolean consoleOutput){
		this.consoleOutput = consoleOutput;
	}
	
}
