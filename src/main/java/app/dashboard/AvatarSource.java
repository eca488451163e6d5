package app.dashboard;

import com.altatix.dashboard.avatar.GitHubSlug;

/**
 * Supplies the URL of a user's profile picture and the bytes of the file that URL points to.
 */
public interface AvatarSource {

    /**
     * Gives the URL that downloadAvatar is then expected to fetch.
     */
    String resolveAvatarUrl(GitHubSlug slug, String accessToken);

    byte[] downloadAvatar(String avatarUrl);
}
