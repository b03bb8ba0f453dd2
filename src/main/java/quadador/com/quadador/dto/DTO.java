/*
 * Base for the Parse-backed models: each subclass mirrors fields of a wrapped ParseObject, copying
 * them out in readParseObject and back in flush. saveInBackground runs flush before saving, and
 * equality rests on the cached objectId.
 */
package quadador.com.quadador.dto;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseObject;

import java.util.Objects;

public abstract class DTO {
    protected ParseObject parseObject;

    /**
     * Reads the id live from the ParseObject. The objectId field instead holds whatever a subclass
     * cached when it last read.
     */
    public String getObjectId() {
        return parseObject.getObjectId();
    }

    protected String objectId;
    protected abstract void flush();

    protected abstract void readParseObject();

    public DTO() {};
    public DTO(ParseObject parseObject) {
        this.parseObject = parseObject;
        readParseObject();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) return false;
        DTO other = (DTO) obj;
        return Objects.equals(other.objectId, objectId);
    }

    @Override
    public int hashCode() {
        // Every object without an id hashes to -1.
        return objectId != null ? objectId.hashCode() : -1;
    }

    public Task<Void> fakeSuccessOperation(){
        // Completes with a null result about five seconds later on its own thread. If the sleep is
        // interrupted, the exception is printed and the task still completes.
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tcs.setResult(null);
            }
        }).start();
        return tcs.getTask();
    }

    public Task<Void> fakeFailOperation(){
        return Task.forError(new RuntimeException("test fail"));
    }

    public ParseObject asPointer() {
        return parseObject;
    }
    public Task<Void> saveInBackground() {
        // Without flush, edits to the public fields would not reach the ParseObject, and the save
        // would send the old values.
        flush();
        return parseObject.saveInBackground();
    }



}
