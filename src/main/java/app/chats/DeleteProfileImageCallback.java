package app.chats;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import hub.mtel.kissmatch.domain.AlbumImage;

import retrofit2.Response;

/**
 * Result of deleting an album image. When isSuccessful() is true the image is removed from the
 * adapter. onError only hides progress and shows no message.
 */
class DeleteProfileImageCallback extends DisposableSingleObserver<Response> {

    final ProfileFragment fragment;
    final AlbumImage image;

    DeleteProfileImageCallback(final ProfileFragment profileFragment, final AlbumImage albumImage) {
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
            ProfileFragment.getAlbumAdapter(fragment).removeImage(image);
        } else {
            fragment.showServerErrorInActivity();
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.dismissProgress();
    }
}
