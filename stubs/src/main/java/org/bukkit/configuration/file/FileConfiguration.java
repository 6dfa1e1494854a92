// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file.FileConfiguration).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * A configuration that is read from and written to text (files are UTF-8).
 */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    public FileConfiguration(Configuration defaults) {
        super(defaults);
    }

    /**
     * Writes {@link #saveToString()} to the file, creating its parent folders.
     */
    public void save(File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Unable to create parent directories of " + file);

        String data = saveToString();

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    public void save(String file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        save(new File(file));
    }

    public abstract String saveToString();

    /**
     * Replaces the contents with those read from the file.
     */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * Replaces the contents with those read from the reader, which is closed afterwards.
     */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();

        try (BufferedReader input = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader)) {
            char[] buffer = new char[4096];
            int read;

            while ((read = input.read(buffer)) != -1)
                sb.append(buffer, 0, read);
        }

        loadFromString(sb.toString());
    }

    public void load(String file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        load(new File(file));
    }

    /**
     * Replaces the contents with those parsed from the text; an empty text clears everything.
     */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /**
     * The header comment block to put before the saved values ("" for none).
     */
    protected abstract String buildHeader();

    @Override
    public FileConfigurationOptions options() {
        if (options == null)
            options = new FileConfigurationOptions(this);

        return (FileConfigurationOptions) options;
    }
}
