package app.model;

import lombok.Getter;

/**
 * The short user record of list owners and comment authors. state is the server's "rank", a state
 * code for ApiClient.getStateColor; avatar and imageFull may be null.
 */
@Getter
public class UserInfo {
    public String id;
    public String name;
    public String state;
    public String avatar;
    public String imageFull;

    public UserInfo(String id, String name, String state, String avatar, String imageFull) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.avatar = avatar;
        this.imageFull = imageFull;
    }
}
