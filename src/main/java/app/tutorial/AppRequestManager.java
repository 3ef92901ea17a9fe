package app.tutorial;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import z3.q_2;

// Request manager that hands out the app's own request builders and options
public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, z3.l_2 lifecycle, q_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Building the instance directly here is what makes the builder casts elsewhere succeed.
     */
    @Override
    public AppRequestBuilder b(Class resourceClass) {
        return new AppRequestBuilder(a, this, resourceClass, b);
    }

    @Override
    public AppRequestBuilder e() {
        return (AppRequestBuilder) super.e();
    }

    @Override
    public AppRequestBuilder g() {
        return (AppRequestBuilder) super.g();
    }

    public AppRequestBuilder load(Uri uri) {
        return (AppRequestBuilder) super.t(uri);
    }

    public AppRequestBuilder load(String string) {
        return (AppRequestBuilder) super.u(string);
    }

    /**
     * Options of another type are copied into an AppRequestOptions first, so super.z always
     * receives the app's type.
     */
    @Override
    protected void z(c4.h_2 requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.z(requestOptions);
        } else {
            super.z(new AppRequestOptions().c(requestOptions));
        }
    }

}
