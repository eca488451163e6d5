package app.avatar;

import com.altatix.dashboard.avatar.GitHubSlug;

/**
 * Where avatar images come from.
 */
public interface AvatarSource {

  /** URL of the avatar image for {@code slug}. */
  String resolveAvatarUrl(GitHubSlug slug, String cacheDir);

  /** The image bytes at {@code url}. */
  byte[] downloadImage(String url);
}
