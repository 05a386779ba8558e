/*
 * Pairs a file name with its creation moment and a key made of the package name, an underscore and
 * the index argument. The index field itself is always set to 1.
 */
package camera;

import android.content.Context;
import android.text.format.Time;

import java.util.Locale;

public class TimedEntry {

    Time time;
    public int index;
    public String key, name;

    public TimedEntry(Context context, String fileName, int index) {
        this.time = new Time();
        this.time.setToNow();
        this.index = 1;
        this.name = fileName;
        this.key = context.getPackageName() + "_" + index ;
    }


    /**
     * Time stores the month zero-based, hence the + 1.
     */
    public String formatTime() {
        return String.format(Locale.getDefault(), "%04d:%02d:%02d %02d:%02d:%02d",
                this.time.year,
                this.time.month + 1,
                this.time.monthDay,
                this.time.hour,
                this.time.minute,
                this.time.second);
    }
}
