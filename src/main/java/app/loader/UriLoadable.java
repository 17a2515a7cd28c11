/*
 * Loads one resource: opens its DataSpec through a StatsDataSource wrapper, hands the stream and
 * the opened URI to the UriParser, and keeps the parsed object. Each instance takes a task id from
 * a shared counter when built. result is volatile, so a value written by load() is visible to
 * other threads reading it.
 */
package app.loader;

import android.net.Uri;

import datasource.DataSource;
import datasource.DataSourceInputStream;
import datasource.DataSpec;
import datasource.StatsDataSource;
import loadinfo.LoadEventIds;
import tuples.ObjectTriple;
import util.Utils;

import java.io.IOException;

/**
 * A {@link Loadable} for loading data that can be parsed by a {@link UriParser}.
 */
public final class UriLoadable implements Loadable {

  public final long taskId;

  public final DataSpec dataSpec;
  public final StatsDataSource dataSource;
  public final int type;
  public final UriParser parser;
  /**
   * Null until parse returns; if load throws, it keeps whatever it held before.
   */
  public volatile Object result;

  public UriLoadable(DataSource dataSource, DataSpec dataSpec, int type, UriParser parser) {
    this.dataSource = new StatsDataSource(dataSource);
    this.dataSpec = dataSpec;
    this.type = type;
    this.parser = parser;
    taskId = LoadEventIds.idSource.getAndIncrement();
  }

  /**
   * Reads the data source, spec and parser from the triple's first, second and third slots, and
   * fixes type at 4.
   */
  public UriLoadable(ObjectTriple builder) {
    dataSource = new StatsDataSource((DataSource) builder.first);
    dataSpec = (DataSpec) builder.second;
    type = 4;
    parser = (UriParser) builder.third;
    taskId = LoadEventIds.idSource.getAndIncrement();
  }

  @Override
  public final void cancelLoad() {}

  @Override
  public final void load() throws IOException {
    // Resets the byte count so the stats reflect only this load.
    dataSource.bytesRead = 0;
    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
    try {
      // Load and parse the data.
      inputStream.dataSource.open(inputStream.dataSpec);
      // Marks the stream as opened here because open was called directly on its data source.
      inputStream.opened = true;
      Uri uri = dataSource.dataSource.getUri();
      // Throws NullPointerException before parsing if the source reports no URI.
      uri.getClass();
      result = parser.parse(uri, inputStream);
    } finally {
      // Closes the stream whether or not parsing succeeded; an exception from open or parse still
      // propagates.
      Utils.closeQuietly(inputStream);
    }
  }

  /** Returns the URI last opened by the data source. */
  public final Uri getUri() {
    return dataSource.lastOpenedUri;
  }
}
