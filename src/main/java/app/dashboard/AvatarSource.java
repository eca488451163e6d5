package app.dashboard;

import com.altatix.dashboard.avatar.GitHubSlug;

/**
 * Supplies the URL of a user's profile picture and the bytes of the file that URL points to.
 */
public interface AvatarSource {

    /**
     * Gives the URL that downloadAvatar is then expected to fetch.
     */
    String resolveAvatarUrl(GitHubSlug slug, String ref);

    /** The GitHub login of the same commit's author, or null when GitHub links it to no one. */
    String resolveLogin(GitHubSlug slug, String ref);

    byte[] downloadAvatar(String avatarUrl);
}
