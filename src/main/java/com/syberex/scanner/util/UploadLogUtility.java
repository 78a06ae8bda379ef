/*
 * Gathers the device's logcat output into a text file under an external-storage log directory,
 * compresses it into a one-entry zip, and mails that zip with the device's build details. A
 * separate marker file records startup failures. dumpStartUpLogFile creates it empty,
 * stampAppVersion later writes the version name into it, and isSameVersionStartupErrorFile
 * compares its first line with the running version. The constructor creates the directory so that
 * later writes have somewhere to go. Mailing goes through Mail.Mailer, which reports back through
 * the MailHandler callbacks this class implements by logging.
 */
package com.syberex.scanner.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.syberex.scanner.mail.Mail;
import com.syberex.scanner.mail.MailUploadLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadLogUtility implements Mail.MailHandler{
    private static final String TAG = "WPAC.UploadLogUtil";
    /**
     * Field initialisers run in declaration order, so the three paths below can build on
     * logFilePath, which is resolved against the external storage root once for each instance.
     */
    private String logFilePath = Environment.getExternalStorageDirectory().toString() + "/Download/WPacApp/Logs";
    private String logFilename = "WPacAppError.log";    
    /**
     * Resolves to the log directory plus "/WPacAppError.log"; the zip below sits next to it.
     */
    private String logOutputFilename = logFilePath + "/" + logFilename;
    private String zipOutputFilename = logFilePath + "/WPacAppError.zip";
    private String startUpErrorFilename = logFilePath + "/startUpError.txt";
    
    public UploadLogUtility() {
        makeLogDir();
    }
    
    /**
     * Checks only the plain-text log; a zip left over from an earlier dump is not considered.
     */
    public boolean isErrorLogExists() {
        boolean errorLogExists = false;
        File file = new File(logOutputFilename);
        if (file != null && file.exists()) {
             errorLogExists = true;
        }    
        return errorLogExists;
    }
    
    public boolean isStartupError() {
        File file = new File(startUpErrorFilename);
        boolean startupFileExists = file.exists();
        return startupFileExists;
    }
    
    /**
     * Only the first line is read and compared. An empty marker file makes readLine return null,
     * so the equals call throws; the catch logs it and the method returns false.
     */
    public boolean isSameVersionStartupErrorFile(String curVersionName) {
        boolean startupFileOfCurVersionExists = false;
        File file = new File(startUpErrorFilename);
        if (file.exists()) {
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(file));
                String curStartUpVersion = br.readLine();
                if (curStartUpVersion.equals(curVersionName)) {
                    startupFileOfCurVersionExists = true;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Cannot read version in startup file.");
                e.printStackTrace();
            }
            finally
            {
                if (br != null) {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }            
        }
        return startupFileOfCurVersionExists;
    }    
    
    /**
     * Does nothing when the marker is absent, so it only has an effect after dumpStartUpLogFile
     * has created the file. FileWriter truncates, so any earlier stamp is replaced rather than
     * appended to.
     */
    public void stampAppVersion(String curVersionName) {
        File file = new File(startUpErrorFilename);
        if (file.exists()) {
            BufferedWriter bw = null;
            try
            {
                bw = new BufferedWriter(new FileWriter(file));
                bw.write(curVersionName);
            }
            catch (Exception e)
            {
                Log.w("stampAppVersion", "Cannot write version to startup file.");
                e.printStackTrace();
            }
            finally
            {
                if (bw != null) {
                    try
                    {
                        bw.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }            
        }                
    }
    
    /**
     * True only for a marker that exists with zero length, meaning one that has been created but
     * not yet stamped; a missing file gives false.
     */
    public boolean isEmptyStartupErrorFile() {
        boolean isEmpty = false;
        
        File file = new File(startUpErrorFilename);
        if (file.exists() && file.length() == 0) {
            isEmpty = true;
        }
        return isEmpty;
    }
    
    /**
     * A null message skips the marker step. An existing marker is left untouched, so a version
     * already stamped into it survives a repeat crash. The log dump at the end runs for every
     * throwable, not only the matched ones.
     */
    public void dumpStartUpLogFile(Throwable ex) {
        String errMsg = ex.getMessage();
        if (errMsg != null && errMsg.contains("setParameters failed")) {
            File file = new File(startUpErrorFilename);
            if (!(file.exists())){
                // An empty file marks a startup error; the version is stamped into it later
                FileWriter output = null;
                try
                {
                    output = new FileWriter(file);
                    output.write("");
                    output.flush();

                } catch (Exception e)
                {
                    Log.e("LogUtility", "Cannot write to file " +  startUpErrorFilename + ".  Error: " + e);
                    e.printStackTrace();
                }
                finally
                {
                    if (output != null) {
                        try
                        {
                            output.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }                
            }
        }
        
        dumpLogFile();
        
    }    
    
    /**
     * mkdirs also creates missing parent folders; its boolean result is not checked, so a failure
     * shows up only later, when a write fails.
     */
    private void makeLogDir()
    {
        try
        {
            File file = new File(logFilePath);
            if (!(file.exists()))
                file.mkdirs();
        }
        catch (Exception ex)
        {
            Log.e("LogUtility", "Cannot create log directory " +  logFilePath);
            ex.printStackTrace();
        }
    }

    /**
     * The text log is overwritten on each call, then zipped. Any exception while zipping is only
     * printed, so callers get no signal that the zip is missing.
     */
    public void dumpLogFile() {
        StringBuffer logData = getLogEntries();
        createLogFile(logOutputFilename, logData);
        ZipOutputStream zos = null;
        try {
            File srcFile = new File(logOutputFilename);
            zos = new ZipOutputStream(new FileOutputStream(zipOutputFilename));
            zip(srcFile, logFilename, zos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * "-d" makes logcat print its current buffer and exit, so the read loop ends instead of
     * blocking; "-v long" selects the multi-line entry format. Lines are rejoined with the
     * platform separator.
     */
    private StringBuffer getLogEntries() {
        StringBuffer logData = new StringBuffer();
        String lineSeparator = System.getProperty("line.separator");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d -v long");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                logData.append(line);
                logData.append(lineSeparator);
            }
            bufferedReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // also closes the process's streams
            if (process != null) {
                process.destroy();
            }
        }
        return logData;
    }
    
    /**
     * The parameter shadows the field of the same name. FileWriter truncates any existing file, so
     * the result holds only the current dump.
     */
    private void createLogFile(String logFilename, StringBuffer sb) {
        FileWriter output = null;
        try
        {
            output = new FileWriter(logFilename);
            output.write(sb.toString());
            output.flush();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (output != null) {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Writes a single entry named newFilename, whatever the source file is called, copying in
     * 1024-byte chunks until read reports end of stream.
     */
    private void zip(File srcFile, String newFilename, ZipOutputStream zos) throws IOException
    {
        byte[] buf = new byte[1024];
        zos.putNextEntry(new ZipEntry(newFilename));
        
        FileInputStream fis = new FileInputStream(srcFile);
        int len = 0;
        while ((len = fis.read(buf)) > 0) {
            zos.write(buf, 0, len);
        }
        fis.close();
        // Closing the zip stream writes the archive's central directory; it also means each stream
        // passed in can hold only this one entry.
        zos.close();
    }

    /**
     * Sends whatever zip the last dumpLogFile left on disk. The body embeds several Build fields
     * so the recipient can identify the device.
     */
    public void sendLogFile() {
        String usr = "YOUR_USER_ID";
        String pwd = "YOUR_PASSWORD";
        MailUploadLog m = new MailUploadLog(usr, pwd);
        m.setSender("uploader@mail.example");
        m.setRecipient("logs@support.example");
        m.setFromName("uploader@mail.example");
        m.setSubject("Error Log From Customer " + usr);
        String body = "Review attached log.  Customer's device info: "
                + "{manufacturer:"  + Build.MANUFACTURER
                + ", model:" + Build.MODEL
                + ", brand:" + Build.BRAND
                + ", product:" + Build.PRODUCT
                + ", device:" + Build.DEVICE
                + ", display:" + Build.DISPLAY
                + "}";
        m.setBody(body);
        try
        {
            // A failure to attach is only printed, and execution still goes on to hand the message
            // to the mailer.
            m.addAttachment(zipOutputFilename);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Passing this registers the instance as the handler, so delivery and login outcomes
        // arrive at the callbacks below.
        Mail.Mailer mr = Mail.Mailer.instance(this);
        mr.execute(m);
    }

    /**
     * Removes only the text log; the zip stays until the next dump overwrites it.
     */
    public void deleteLogFile() {
        deleteFile(logOutputFilename);
    }
    
    /**
     * Removing the marker makes isStartupError and isSameVersionStartupErrorFile return false
     * until the next matching crash.
     */
    public void deleteStartUpFile() {
        deleteFile(startUpErrorFilename);
    }
    
    /**
     * The boolean from delete is ignored, so a file that could not be removed is not reported.
     */
    private void deleteFile(String deleteFileName) {
        File deleteFile = null;
        try {
            deleteFile = new File(deleteFileName);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
        } catch (Exception ex) {
            System.out.println("Cannot delete file: " + deleteFileName);
            ex.printStackTrace();
        }
    }
    
    @Override
    public void messageDelivered(Boolean result)
    {
        // Delivery results are only logged; no file is deleted here, even on success.
        Log.i("LogUtility", "messageDelivered with result: " + result);
    }

    @Override
    public boolean isLoginScreenDisplayed()
    {
        return false;
    }

    @Override
    public void loginResult(Boolean result)
    {
        Log.i("LogUtility", "loginResult with result: " + result);
    }
}
