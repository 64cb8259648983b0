package app.model;

/**
 * An entry of the joke and comment lists (JokesAdapter, CommentAdapter, FeedAdapter): a Joke, a
 * Comment, the joke's author (User) or an InfoCard. getType tells them apart; callers compare it
 * with these constants.
 */
public interface Item {

    int TYPE_JOKE = 4535652;
    int TYPE_COMMENT = -1852271600;
    int TYPE_USER = 1;
    int TYPE_INFO_CARD = 2;

    int getType();
}
