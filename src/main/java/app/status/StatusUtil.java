/*
 * Queries over a status manager's list. The instance queries first keep statuses stamped at or
 * after a time threshold, then compare levels or match messages. They read from the manager of the
 * LoggerContext given to the constructor. hasListeners checks a context directly and returns false
 * when it has no manager.
 */
package app.status;

import app.context.LoggerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StatusUtil {

    public StatusManager manager;

    public StatusUtil(LoggerContext context) {
        manager = context.getStatusManager();
    }

    static public boolean hasListeners(LoggerContext context) {
        StatusManager manager = context.getStatusManager();
        if (manager == null)
            return false;
        List<StatusListener> listeners = manager.getListeners();
        return listeners != null && listeners.size() != 0;
    }

    /**
     * The threshold is inclusive: with threshold 1000, statuses stamped 1000 and later are kept.
     */
    static public List<Status> filterStatusListByTimeThreshold(List<Status> rawList, long threshold) {
        List<Status> filtered = new ArrayList<Status>();
        for (Status s : rawList) {
            if(s.getTimestamp() >= threshold) {
                filtered.add(s);
            }
        }
        return filtered;
    }

    public boolean hasStatusMatching(long timeThreshold, int level, String regex) {
        List<Status> filteredList = filterStatusListByTimeThreshold(manager.getStatuses(),
                timeThreshold);
        // lookingAt matches only at the start of a message, so "XML_PARSING" matches "XML_PARSING
        // failed" but not "Error: XML_PARSING"; the level must be equal, not just at least as
        // high.
        Pattern p = Pattern.compile(regex);
        for (Status s : filteredList) {
            if (level != s.getLevel()) {
                continue;
            }
            if (p.matcher(s.getMessage()).lookingAt()) {
                return true;
            }
        }
        return false;
    }

    public int maxLevelSince(long timeThreshold) {
        // Starting at 0 means an empty window reports the info level; each status's own level is
        // used, not its effective level.
        int level = 0;
        List<Status> filteredList = filterStatusListByTimeThreshold(manager.getStatuses(),
                timeThreshold);
        for(Status s : filteredList) {
            if (s.getLevel() > level) {
                level = s.getLevel();
            }
        }
        return level;
    }

    public boolean hasXmlParsingError(long timeThreshold) {
        return hasStatusMatching(timeThreshold, 2, "XML_PARSING");
    }

    public boolean hasNoXmlParsingError(long timeThreshold) {
        return !hasXmlParsingError(timeThreshold);
    }
}
