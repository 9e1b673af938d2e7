/*
 * Checks that the configured log and temp directories exist, logging a warning for each missing
 * one and then a pass or fail summary with the failure count.
 */
package com.wellalin.wimshot.systest;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;

/**
 * Analyzes the current configuration of lanes, cameras and other parameters. 
 */
public class ConfigurationAnalyzer {
  @Override
  public String toString() {
    return "configuration_analyzer";
  }
  
  public void analyze(Configuration _config, ApplicationLogger _logger) {
    int failures = 0;
    
    if (!_config.getLogDirectory().exists()) {
      failures++;
      _logger.warning(this, "Log directory not found: " + _config.getLogDirectory().getAbsolutePath());
    }
    
    if (!_config.getTempDirectory().exists()) {
      failures++;
      _logger.warning(this, "Temp directory not found: " + _config.getTempDirectory().getAbsolutePath());
    }    
    
    
    // Zero failures means both directory checks passed; otherwise the count is one or two.
    if (failures==0) {
      _logger.log(this, "Configuration file passed all tests");
    } else {
      _logger.warning(this, "Configuration file failed " + failures + " tests");
    }
  }
}
