/*
 * Movement method for text views that opens a chapter screen when the user taps a link whose URL
 * starts with B. On release it maps the touch to a character offset and finds the URLSpan there.
 * It then parses the book number, chapter and first verse, saves the chapter and book as the last
 * read, and starts ChapterActivity. All other events and links go to a GestureDetector that
 * consumes flings, so LinkMovementMethod's own link handling is never reached.
 */
package app.bible.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import study.kjv.bible.BibleActivity;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.activities.ChapterActivity;

public class VerseLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static VerseLinkMovementMethod instance;

    public static VerseLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new VerseLinkMovementMethod();
        }

        return instance;
    }

    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: the padding is subtracted, then the
            // scroll is added so that taps on scrolled text hit the right line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-width range at the tapped offset returns every URLSpan covering that
            // character, and only the first is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String strURL = link[0].getURL();

                // Verse links look like "B...:<book> <chapter>:<verse>[-<verse>]"
                if (strURL.startsWith("B")) {
                    Context context = ChewethAnothe.getAppContext();
                    BibleActivity helper = BibleActivity.getInstance();
                    BibleDatabase session = helper.session;
                    SharedPreferences settings = helper.getPreferences(context);
                    // Falls back to a fresh database session when BibleActivity has none yet.
                    if (session == null) {
                        session = helper.initSession(context);
                    }

                    String book = "", chapterPart = "", verse = "", b = "", chapter = "", verseRange = "";

                    // For B1:43 3:16-18 the parts give book number 43, chapter 3 and verse 16; the
                    // range end 18 is not used. A URL lacking the space, a colon or the numbers
                    // throws out of this method.
                    String[] linkParts = strURL.split(" ");
                    book = linkParts[0];
                    chapterPart = linkParts[1];
                    String[] bookSplit = book.split(":");
                    String[] chapterSplit = chapterPart.split(":");
                    b = bookSplit[1];
                    chapter = chapterSplit[0];
                    verseRange = chapterSplit[1];
                    String[] verArray = verseRange.split("-");
                    verse = verArray[0];

                    int bookNumber = Integer.parseInt(b);
                    int chapterId = Integer.parseInt(chapter);
                    int verseNo = Integer.parseInt(verse);

                    String bookName = session.getBookNameByNumber(Integer.parseInt(bookSplit[1]));
                    int bookIndex = session.getBookIdByNumber(bookNumber);
                    int chapters = session.getChapterCount(bookIndex);

                    SharedPreferences.Editor editor = settings.edit();
                    // Records the chapter as text under "last" plus the book name, and the book
                    // index under lastBook. apply writes these asynchronously.
                    editor.putString("last" + bookName, "" + chapterId);
                    editor.putInt("lastBook", bookIndex);
                    editor.apply();

                    Intent intent = new Intent(context, ChapterActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Book", bookIndex);
                    intent.putExtra("Chap", chapterId);
                    intent.putExtra("Ver", verseNo);
                    intent.putExtra("ChapQuant", chapters);
                    intent.putExtra("BookName", bookName);

                    context.startActivity(intent);

                    return true;
                }
            }
        }

        // Events other than release, and taps that miss a B link, land here. The detector's
        // onFling returns true, so flings report the event as handled.
        return gestureDetector.onTouchEvent(event);
    }
}
