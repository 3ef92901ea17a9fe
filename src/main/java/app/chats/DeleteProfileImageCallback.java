package app.chats;

import cc.ApiCallback;

import hub.mtel.kissmatch.domain.AlbumImage;

import ye.l0_2;

/**
 * Result of deleting an album image. When e() is true the image is removed from the adapter.
 * onError only hides progress and shows no message.
 */
class DeleteProfileImageCallback extends ApiCallback<l0_2> {

    final ProfileFragment fragment;
    final AlbumImage image;

    DeleteProfileImageCallback(final ProfileFragment profileFragment, final AlbumImage i) {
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
            ProfileFragment.getAlbumAdapter(fragment).removeImage(image);
        } else {
            fragment.showServerErrorInActivity();
        }
    }

    @Override
    public void onError(Throwable e1) {
        fragment.dismissProgress();
    }
}
