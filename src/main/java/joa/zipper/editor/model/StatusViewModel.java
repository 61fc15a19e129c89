/*
 * Holds a screen title as LiveData; the getter returns the same object each time, so observers
 * stay attached.
 */
package joa.zipper.editor.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class StatusViewModel extends ViewModel {

    private MutableLiveData<CharSequence> title = new MutableLiveData<>();

    public MutableLiveData<CharSequence> getTitle() {
        return title;
    }
}
