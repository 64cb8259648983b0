package app.ui;

import app.model2.CuddleHistory;
import app.sponsoring.PagerActionMessage;

import java.util.List;

/**
 * One row of the cuddle and ranking lists; type is the view type of CuddleAdapter: 1 request card,
 * 2 personal/ranking row, 3 global pair, 4 "back all" row, 5 header, 6 spacer, 7 action message,
 * 8 chart.
 */
public class CuddleItem {
    public int type;

    // 5: header
    public String title;

    // 1: cuddle request
    public String name;
    public String state;
    public String userId;
    public boolean hasImage;
    public String imageUrl;
    public String info;

    // 2: personal stats or ranking row
    public String statsName;
    public String statsState;
    public String statsUserId;
    public String rank;
    public String totalCount;
    public String latestCount;
    public boolean statsEnabled;

    // 3: global pair
    public String globalCount;
    public boolean usersEnabled;
    public String globalRank;
    public String userAName;
    public String userAState;
    public String userAId;
    public String userBName;
    public String userBState;
    public String userBId;

    // 7: action message
    public String messageTitle;
    public String messageText;
    public String messageButton;
    public int messageIcon;
    public PagerActionMessage.OnActionClickListener messageAction;

    // 8: chart
    public List<CuddleHistory> history;

    public CuddleItem() {
    }

    public CuddleItem(int type) {
        this.type = type;
    }
}
