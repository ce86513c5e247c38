/*
 * Collects warning messages keyed by integer, keeping only the first message per key. It writes
 * them to a stream after a header naming the output file, and writes nothing when no message was
 * recorded.
 */
package com.brimemex.openejbtool;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation._NSMutableIntegerKeyDictionary;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

public abstract class OpenEjbMerger {
    private _NSMutableIntegerKeyDictionary _notifications = new _NSMutableIntegerKeyDictionary();
    
protected Document _targetDoc;

protected OpenEjbMerger() {
}

/**
 * @return  false if a warning has not yet been reported, else true 
 */
public boolean notify(int key, String message) {
    if (_notifications.objectForKey(key) != null) 
        return true;
    _notifications.setObjectForKey(message, key);
    return false;
}

public void notify(OutputStream out, String outputFile) throws IOException {
    int numMsg = _notifications.count();
    if (numMsg > 0) {
        String msg = "In " + outputFile + " : \n";
        out.write(msg.getBytes());
        NSArray objs = _notifications.allObjects();
        // Each message is encoded with the platform default charset and followed by a single
        // newline byte.
        byte[] cr = {10}; // "\n"
        for (int i = 0; i < numMsg; i++) {
            msg = (String) objs.objectAtIndex(i);
            out.write(msg.getBytes());
            out.write(cr);
        }
    }
}
    
}
