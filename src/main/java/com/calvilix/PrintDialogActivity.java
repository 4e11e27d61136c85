/*
 * Sends an existing PDF file to Android's print framework without rendering it. onCreate hands
 * PrintManager an adapter holding the file path and job title. The framework then calls onLayout
 * and onWrite on the adapter, and its onFinish closes this activity once the print flow ends.
 */
package com.calvilix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as the intent's file:// data through Android's print framework; the extra
 * "title" names the job.
 */
public class PrintDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// getData().getPath() expects a file: URI; the path is only opened later, in onWrite.
		printManager.print(title, new PdfDocumentAdapter(getIntent().getData().getPath(), title), null);
	}

	class PdfDocumentAdapter extends PrintDocumentAdapter {
		String path, title;

		PdfDocumentAdapter(String path, String title) {
			this.path = path;
			this.title = title;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			// A cancelled layout must be reported through the callback, or the framework keeps
			// waiting for it.
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			// No page count is given, and true reports the layout as changed, so the framework
			// asks for a write.
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback) {
			try {
				// The file is copied byte for byte in 1024-byte chunks, whatever pages were asked
				// for. For this reason, ALL_PAGES is reported as written.
				InputStream in = new FileInputStream(path);
				OutputStream out = new FileOutputStream(destination.getFileDescriptor());
				byte[] buffer = new byte[1024];
				int read_bytes;
				while ((read_bytes = in.read(buffer)) != -1)
					out.write(buffer, 0, read_bytes);
				in.close();
				out.close();
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (IOException e) {
				// Any read or write error fails the job with the exception's text.
				callback.onWriteFailed(e.toString());
			}
		}

		@Override
		public void onFinish() {
			// Closes this activity once the print flow is done, whether it printed or was
			// cancelled.
			finish();
		}
	}
}
