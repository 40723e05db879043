/*
 * Timestamps lines and appends each to Kpack.log, also printing it when console is set; write is
 * synchronized so threads sharing one Log append whole lines in turn.
 */
package com.dradato.kpack.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	
	private final boolean console;
	private final File file;

	/**
	 * Appends to Kpack.log in the folder; with console, each line is also printed.
	 */
	public Log(boolean console, File folder) {
		this.console = console;
		folder.mkdirs();
		this.file = new File(folder, "Kpack.log");
	}
	
	public synchronized void write(String line){
		line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + line;
		if (console)
			System.out.println("[Kpack] " + line);
		// Opens the file in append mode for each line, so nothing stays open between calls; a
		// failed write is printed, not thrown.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			writer.write(line + System.lineSeparator());
		}
		catch (IOException e) {
			System.out.println("[Kpack] " + e);
		}
	}
}
