package app.chats;

import cc.ApiCallback;

import db.SessionStore;

import hub.mtel.kissmatch.domain.AlbumImage;

import ye.l0_2;

/**
 * Result of making an album image the profile image. When e() is true and a() holds a string, that
 * string is stored as the avatar URL and the image is marked in the adapter. A null body changes
 * nothing, and onError only hides progress.
 */
class SetProfileImageCallback extends ApiCallback<l0_2> {

    final ProfileFragment fragment;
    final AlbumImage image;

    SetProfileImageCallback(final ProfileFragment profileFragment, final AlbumImage i) {
        fragment = profileFragment;
        image = i;
    }

    @Override
    public void onSuccess(l0_2 response) {
        onResponse(response);
    }

    public void onResponse(l0_2 response) {
        fragment.dismissProgress();
        if (response.e()) {
            String newAvatarUrl = (String) response.a();
            if (newAvatarUrl != null) {
                SessionStore.setPrivateAvatarUrl(newAvatarUrl);
                ProfileFragment.getAlbumAdapter(fragment).markAsProfileImage(image);
            }
        } else {
            fragment.showServerErrorInActivity();
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.dismissProgress();
    }
}
