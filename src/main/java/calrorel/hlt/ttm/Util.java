package calrorel.hlt.ttm;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import calrorel.hlt.ttm.source.NtConnection;

public class Util {

	public static void setSansFont(Context context, TextView view) {
		view.setTypeface(Typeface.SANS_SERIF);
	}

	/**
	 * Breaks text into lines that fit width at textSize. The word pieces come from the word-break
	 * service, since Thai has no spaces between words; with no answer the text comes back as it
	 * is. Blocks on the network, so it must not run on the UI thread.
	 */
	public static String breakerString(String text, int width, float textSize) {
		String[] pieces = new NtConnection().stringWrapService(text);
		if (pieces == null) {
			return text;
		}
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		StringBuilder lines = new StringBuilder();
		String line = "";
		for (String piece : pieces) {
			// The reply is read line by line with a newline added to each line.
			piece = piece.replace("\n", "");
			// A line is closed only when it already holds text, so a piece wider than width gets a
			// line of its own.
			if (line.length() > 0 && paint.measureText(line + piece) > width) {
				lines.append(line.trim()).append("\n");
				// A blank piece that would start a line is dropped, so no line begins with a
				// space.
				line = piece.trim().length() == 0 ? "" : piece;
			} else {
				line += piece;
			}
		}
		// The last line is added with no newline after it.
		return lines.append(line.trim()).toString();
	}
}
