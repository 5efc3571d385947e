/*
 * Receives export progress, error messages and completion from the exporter.
 */
package com.raldavel.analysis;

public interface CSVListener {
  public void setProgress(double progress);

  public void displayError(String string);

  public void setDone(boolean done);
}
