/*
 * Keeps the ten most recent strings in an eleven-slot array. add overwrites slots in turn and
 * moves startIndex forward; drain returns the kept strings oldest first and resets the buffer to
 * empty.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.List;

public class StringRingBuffer {

    private static final int KEPT_ENTRIES = 10;
    private static final int SIZE = 11;

    public String[] entries = new String[SIZE];
    public int writeIndex = 0;
    public int lastIndex = 0;
    public int startIndex = 0;
    public boolean wrapped = false;
    public boolean empty = true;

    /**
     * Starting empty, adds 0 to 9 fill slots 0 to 9 with start 0. The eleventh add writes slot 10,
     * moves start to 1 and wraps writeIndex to 0, so drain returns slots 1 to 10.
     */
    public void add(String str) {
        int index = this.writeIndex;
        this.entries[index] = str;
        this.empty = false;
        this.lastIndex = index;
        if (this.wrapped) {
            this.wrapped = false;
            this.startIndex++;
        } else if (this.startIndex <= index) {
            int start = (index + 1) - KEPT_ENTRIES;
            if (start >= 0) {
                this.startIndex = start;
            }
        } else {
            // Start lies after the slot just written, so it is placed ten slots back modulo 11.
            // Writing slot 9 gives 9+1+11-10 = 11, which the check below turns into 0.
            this.startIndex = ((index + 1) + 11) - KEPT_ENTRIES;
        }
        if (this.startIndex == 11) {
            this.startIndex = 0;
        }
        if (this.lastIndex == 10) {
            this.writeIndex = 0;
            this.wrapped = true;
            return;
        }
        this.writeIndex = index + 1;
    }

    public List<String> drain() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (this.empty) {
            return arrayList;
        }
        int i = this.startIndex;
        int last = this.lastIndex;
        if (i < last) {
            while (i < this.lastIndex + 1) {
                arrayList.add(this.entries[i]);
                i++;
            }
        } else if (i > last) {
            while (i < 11) {
                arrayList.add(this.entries[i]);
                i++;
            }
            for (int j = 0; j < this.lastIndex + 1; j++) {
                arrayList.add(this.entries[j]);
            }
        } else if (i == 0 && last == 0) {
            arrayList.add(this.entries[0]);
        }
        this.writeIndex = 0;
        this.lastIndex = 0;
        this.startIndex = 0;
        this.wrapped = false;
        this.empty = true;
        return arrayList;
    }
}
