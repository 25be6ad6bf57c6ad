/*
 * Looks up a file id's local path or URI; missingFileIds reports none unless overridden.
 */
package uz.smartscreen.tv.design;

import java.util.Collections;
import java.util.Set;

public interface DesignAssetResolver {
    String resolveLocalPath(String fileId);

    String resolveLocalUri(String fileId);

    default Set<String> missingFileIds() {
        return Collections.emptySet();
    }
}
