package com.syralor.sms.message.persistent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent SMS
 */
public class PersistentService {

    private final static Logger LOG = LoggerFactory.getLogger(PersistentService.class);

    private FileWriter fileWriter;
    private File file;
    private int lines = 0;
    private int maxLines = 1000;
    private long maxFileAge = 30 * 1000;
    private long newFileTime;

    private Path source;
    private Path desc;

    /**
     * Create FileName
     * @return FileName
     */
    private String getFileName(){
        // One-second resolution in yyyyMMddHHmmss.dat form, so two files opened in the same second
        // get the same name.
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.dat",new Date());
    }

    private Timer timer;

    /**
     * Close Persistent file
     */
    public synchronized void close(){
        if(timer != null)
            timer.cancel();
        closeFile();
    }

    public PersistentService(String source,String desc){
        this.source = Paths.get(source);
        this.desc = Paths.get(desc);
        newFile();

        timer = new Timer();

        // Periodically rotate the current file once it is full or too old
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same monitor as writeText, so no write lands between closing, moving and
                // reopening.
                synchronized (PersistentService.this) {
                    if (checkFile()){
                        // Flush and close before the move so the moved file is complete.
                        closeFile();
                        try {
                            rename();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs even if the move failed; the old file then stays in source.
                        newFile();
                    }
                }
            }
        },3000,5000);
    }

    /***
     * Open a new file
     */
    public synchronized void  newFile(){

        this.file = new File(source + File.separator + getFileName());
        try {
            this.fileWriter = new FileWriter(this.file);
            this.newFileTime = System.currentTimeMillis();
            this.lines = 0;
            LOG.info("New File:" + this.file.getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Close the file
     */
    private  synchronized void closeFile(){
        if (this.fileWriter != null){
            try {
                this.fileWriter.flush();
                this.fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /***
     * Move the file to the destination with a ".done" suffix
     * @throws IOException Write exception
     */
    private void rename() throws IOException {
        // The first path is absolute, so resolve returns it unchanged; an existing .done of the
        // same name in desc is replaced.
        Files.move(
                source.resolve(file.getAbsolutePath()),
                desc.resolve(file.getName()+".done"),
                StandardCopyOption.REPLACE_EXISTING);

    }

    /**
     * Check whether the file has reached the line limit or the age limit
     * @return true if the file should be rotated
     */
    private boolean checkFile(){
        // Counts writeText calls, not newline characters.
        if (this.lines >= this.maxLines) return true;
        if ((System.currentTimeMillis() - this.newFileTime) > this.maxFileAge) return true;
        return false;
    }

    /**
     * Write The File
     * @param text text
     * @throws IOException Write exception
     */
    public synchronized void writeText(String text) throws IOException {
        // Writes while no file has ever opened are dropped without error.
        if (this.fileWriter != null){
            this.fileWriter.write(text);
            this.lines++;
        }

    }

    /**
     * Timer starts a non-daemon thread, which keeps the JVM running until close.
     */
    public static void main(String[] args) {
        new PersistentService("E:/temp/","E:/temp/toMysql/");


    }
}
