package com.allavan.system.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * ResourceBundleUtil is tool class.
 * 
 */
public class ResourceBundleUtil {

    /**
     * Each operation comes in two forms. Plain ones throw IOException, while Quietly ones return
     * empty Properties or do nothing on failure.
     */
    private ResourceBundleUtil() {
    }

    /**
     * load Properties from fileName.
     * 
     * @param fileName
     * @return from file name
     * @throws IOException
     */
    public static Properties loadProperties(String fileName) throws IOException {
        File file = new File(fileName);
        return loadProperties(file);
    }

    /**
     * load Properties from fileName.
     * 
     * @param fileName
     * @return from file name
     */
    public static Properties loadPropertiesQuietly(String fileName) {
        File file = new File(fileName);
        return loadPropertiesQuietly(file);
    }

    /**
     * load Properties from url.
     * 
     * @param propertiesUrl
     * @return from properties url
     * @throws IOException
     */
    public static Properties loadProperties(URL propertiesUrl) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = propertiesUrl.openStream();
            return loadProperties(inputStream);
        } finally {
            // closeQuietly accepts null, so this also runs when openStream failed before assigning
            // the stream.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * load Properties from url.
     * 
     * @param propertiesUrl
     * @return from properties url
     */
    public static Properties loadPropertiesQuietly(URL propertiesUrl) {
        InputStream inputStream = null;
        try {
            inputStream = propertiesUrl.openStream();
            return loadProperties(inputStream);
        } catch (Exception ex) {
            return new Properties();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * load Properties from file.
     * 
     * @param targetFile
     * @return properties
     * @throws IOException
     */
    public static Properties loadProperties(File targetFile) throws IOException {
        FileInputStream input = null;
        try {
            input = new FileInputStream(targetFile);
            return loadProperties(input);
        } catch (FileNotFoundException ex) {
            throw ex;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * load Properties from file.
     * 
     * @param targetFile
     * @return properties
     */
    public static Properties loadPropertiesQuietly(File targetFile) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(targetFile);
            return loadProperties(inputStream);
        } catch (Exception ex) {
            return new Properties();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * load Properties from InputStream.
     * 
     * @param inputStream
     * @return Properties
     * @throws IOException
     */
    public static Properties loadProperties(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        // The caller keeps the stream; it is read but not closed here.
        properties.load(inputStream);
        return properties;
    }

    /**
     * load Properties from InputStream.
     * 
     * @param inputStream
     * @return Properties
     */
    public static Properties loadPropertiesQuietly(InputStream inputStream) {
        Properties properties = new Properties();
        try {
            // Entries read before an IOException stay in the result, so a partially loaded object
            // can be returned.
            properties.load(inputStream);
        } catch (IOException ex) {
        }

        return properties;
    }

    /**
     * save Properties to target file.
     * 
     * @param properties
     * @param targetFile
     * @throws IOException
     */
    public static void saveProperties(Properties properties, File targetFile)
        throws IOException {
        OutputStream outputStream = null;
        try {
            // An existing file is truncated before writing.
            outputStream = new FileOutputStream(targetFile);
            saveProperties(properties, outputStream);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * save Properties to target file.
     * 
     * @param properties
     * @param targetFile
     */
    public static void savePropertiesQuietly(Properties properties, File targetFile) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            saveProperties(properties, outputStream);
        } catch (IOException ex) {
            // The finally block still closes the stream after this return.
            return;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * save Properties to output stream.
     * 
     * @param properties
     * @param outputStream
     * @throws IOException
     */
    public static void saveProperties(Properties properties, OutputStream outputStream)
        throws IOException {
        // store writes this comment and a timestamp line before the entries. The stream is left
        // open for the caller.
        properties.store(outputStream, "####save by [ResourceBundleUtil]####");
    }

    /**
     * save Properties to output stream.
     * 
     * @param properties
     * @param outputStream
     */
    public static void savePropertiesQuietly(Properties properties,
                                             OutputStream outputStream) {
        try {
            properties.store(outputStream, "####save by [ResourceBundleUtil]####");
        } catch (Exception ex) {
            return;
        }
    }
}
