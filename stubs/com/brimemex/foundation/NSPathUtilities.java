// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NSPathUtilities {

/**
 * Copies the file at fromPath to toPath, replacing a file already there. The tool always passes
 * null as the third argument, and it is not used.
 */
public static void _copyPath(String fromPath, String toPath, Object unused) {
    try {
        Files.copy(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
        throw new NSForwardException(e);
    }
}
}
