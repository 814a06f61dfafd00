/*
 * Tree node ordered by name, linking to its children, its parent and an optional DownloadResource.
 */
package nornetia.com.wonderfi.Models;

import nornetia.com.wonderfi.download.database.DownloadResource;

import java.util.List;

public class ListItem implements Comparable<ListItem> {
    public String name;
    public List<ListItem> children;
    public ListItem parent;
    public DownloadResource downloadResource;
    @Override
    public int compareTo(ListItem listItem) {
        // When either name is null, the result is 0, so that item compares equal to anything.
        if (listItem != null && listItem.name != null && name != null)
            return name.compareTo(listItem.name);
        return 0;
    }
}
