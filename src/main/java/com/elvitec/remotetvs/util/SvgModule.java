/*
 * Adds SVG support to Glide: SvgStreamDecoder parses an InputStream into an SVG, and
 * SvgDrawableTranscoder turns that SVG into a PictureDrawable for display.
 */
package com.elvitec.remotetvs.util;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

@GlideModule
public class SvgModule extends AppGlideModule {

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        // The transcoder converts decoded SVGs to drawables; append adds the stream decoder after
        // any InputStream decoders already registered.
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgStreamDecoder());
    }

    @Override
    public final boolean isManifestParsingEnabled() {
        return false;
    }
}
