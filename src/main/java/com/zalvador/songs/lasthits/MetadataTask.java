package com.zalvador.songs.lasthits;

import android.os.AsyncTask;

/**
 * Background lookup of a track's metadata. The activity keeps the running lookup as one of these
 * so that it can cancel it; a cancelled lookup never calls back.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
