package app.loader;

import android.net.Uri;

import datasource.DataSourceInputStream;

import java.io.IOException;

/** Parses loading data into a more specific type. */
public interface UriParser {

  /**
   * Parses a loaded resource given the URI by which it was obtained and the response data.
   */
  Object parse(Uri uri, DataSourceInputStream responseStream) throws IOException;
}
