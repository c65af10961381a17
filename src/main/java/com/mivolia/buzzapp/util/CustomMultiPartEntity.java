/*
 * writeTo wraps the target stream in CountingOutputStream. That stream keeps a running byte total
 * and passes it to the listener after every write.
 */
package com.mivolia.buzzapp.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** A multipart body that reports the bytes written so far while it is sent. */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	/**
	 * Must not be null, because every write calls it.
	 */
	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made for each writeTo call, so a second send counts from zero again.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The listener gets the running total, not the chunk size: chunks of 4096 and 100
			// bytes report 4096, then 4196.
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
