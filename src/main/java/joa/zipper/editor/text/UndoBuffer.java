/*
 * Holds undo history as a stack of text changes, each recording a position and the text removed
 * and inserted there. push adds at the top and trims from the bottom while the combined old and
 * new lengths exceed 524288 chars; pop returns the newest change. totalLength tracks that combined
 * length, and every method that adds or removes a change updates it. The history is written to an
 * object stream or a Parcel, and rebuilt from either, as a count followed by position, old text
 * and new text.
 */
package joa.zipper.editor.text;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class UndoBuffer implements Parcelable, Serializable {
	/**
	 * Sum of oldText and newText lengths over all changes; the trimming in push depends on it
	 * matching the list.
	 */
	private int totalLength = 0;
	private ArrayList<TextChange> changes = new ArrayList<TextChange>();

	/**
	 * Reads the layout written by writeToObject. It stops early if the stream runs out before
	 * count entries are read, and it does not apply the size limit that push enforces.
	 */
	public static UndoBuffer createUndoBuffer(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        UndoBuffer ub = new UndoBuffer();
        
        int count = ois.readInt();
        while (ois.available() > 0 && (0 < count--)) {
            TextChange tc = new TextChange();

            tc.position = ois.readInt();
            tc.oldText = (CharSequence) ois.readObject();
            tc.newText = (CharSequence) ois.readObject();

            // Null texts become empty strings, so the length sums and later toString calls need no
            // null checks.
            if (tc.newText == null) {
                tc.newText = ""; 
            }
            if (tc.oldText == null) {
                tc.oldText = ""; 
            }
            
            ub.changes.add(tc);
            ub.totalLength += tc.newText.length()+tc.oldText.length();
        }
        
        return ub;
    }
	
	public boolean canUndo() {
		return changes.size() > 0;
	}
	
	/**
	 * Removes and returns the most recent change, or returns null when the history is empty.
	 */
	public TextChange pop() {
		if (changes.size() > 0) {
			TextChange tc = changes.get(changes.size()-1);
			changes.remove(changes.size()-1);
			totalLength -= tc.newText.length()+tc.oldText.length();
			return tc;
		}
		return null;
	}

	public void push(TextChange tc) {
		if (tc.newText == null) { tc.newText = ""; }
		if (tc.oldText == null) { tc.oldText = ""; }
		
		int size = tc.newText.length()+tc.oldText.length();

		// Limit a single change and the total to 0.5 MB
		if (size < 524288) {
			totalLength += size;
			changes.add(tc);

			// Drops the oldest changes until the total fits; the change just added stays, because
			// on its own it is under the limit.
			while (totalLength > 524288 && removeOldest()) {}
		} else {
			// A change too large to keep is not stored, and all earlier history is dropped along
			// with it.
			removeAll();
		}
	}
	

	public void removeAll() {
		changes.removeAll(changes);
		totalLength = 0;
	}
	
	public boolean removeOldest() {
		if (changes.size() > 0) {
			TextChange tc = changes.get(0);
			changes.remove(0);
			totalLength -= tc.newText.length()+tc.oldText.length();
			return true;
		}
		return false; 
	}
	

	/**
	 * One edit: at position, oldText was replaced by newText.
	 */
	public static class TextChange {
		public int position;
		public CharSequence oldText;
		public CharSequence newText;
	}

	
	public void writeToObject(ObjectOutputStream out) throws IOException {

        out.writeInt(changes.size());

        for (TextChange tc : changes) {
            out.writeInt(tc.position);
            // Texts are written as plain strings, so any spans they carried are not kept.
            out.writeObject(tc.oldText.toString());
            out.writeObject(tc.newText.toString());
        }
	}

	public int describeContents() {
		return 0;
	}

	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(changes.size());

		for (TextChange tc : changes) {
            dest.writeInt(tc.position);
            dest.writeString(tc.oldText.toString());
            dest.writeString(tc.newText.toString());
        }
	}

	public static final Parcelable.Creator<UndoBuffer> CREATOR = new Parcelable.Creator<UndoBuffer>() {
			public UndoBuffer createFromParcel(Parcel in) {
                return new UndoBuffer(in);
			}

			
			public UndoBuffer[] newArray(int size) {
                return new UndoBuffer[size];
			}
		};

	
	private UndoBuffer(Parcel in) {
		this();

        int count = in.readInt();
        // Stops early, as createUndoBuffer does, when the parcel has no data left.
        while (in.dataAvail() > 0 && (0 < count--)) {
            TextChange tc = new TextChange();

            tc.position = in.readInt();
            tc.oldText = in.readString();
            tc.newText = in.readString();

            if (tc.newText == null) {
                tc.newText = ""; 
            }
            if (tc.oldText == null) {
                tc.oldText = ""; 
            }
            
            changes.add(tc);
            totalLength += tc.newText.length()+tc.oldText.length();
        }
	}
	
	
	public UndoBuffer() {
		totalLength = 0;
	}
	
}
