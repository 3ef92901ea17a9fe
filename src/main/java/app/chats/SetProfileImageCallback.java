package app.chats;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import db.SessionStore;

import hub.mtel.kissmatch.domain.AlbumImage;

import retrofit2.Response;

/**
 * Result of making an album image the profile image. When isSuccessful() is true and body() holds
 * a string, that string is stored as the avatar URL and the image is marked in the adapter. A null
 * body changes nothing, and onError only hides progress.
 */
class SetProfileImageCallback extends DisposableSingleObserver<Response> {

    final ProfileFragment fragment;
    final AlbumImage image;

    SetProfileImageCallback(final ProfileFragment profileFragment, final AlbumImage albumImage) {
        fragment = profileFragment;
        image = albumImage;
    }

    @Override
    public void onSuccess(Response response) {
        onResponse(response);
    }

    public void onResponse(Response response) {
        fragment.dismissProgress();
        if (response.isSuccessful()) {
            String newAvatarUrl = (String) response.body();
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
