/*
 * Clamps numbers into the configured range: values below minValue become minValue, values above
 * maxValue become maxValue, and all others pass through unchanged. validate checks that both
 * bounds are present and ordered. setup records the start time, logger and instance name and
 * resets the counters, mask updates those counters, and tearDown logs the run's duration and
 * counts.
 */
package algorithm.plugin.minMax;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MinMaxBigDecimal implements MaskingAlgorithm<BigDecimal> {

    /**
     * Lower bound, required. Equal bounds are allowed, in which case every non-null input comes
     * back as a value equal to that bound.
     */
    @JsonProperty(value = "minValue", required = true)
    @JsonPropertyDescription("The minimum value for a Number range")
    public BigDecimal minValue;

    @JsonProperty(value = "maxValue", required = true)
    @JsonPropertyDescription("The maximum value for a Number range")
    public BigDecimal maxValue;
    
    /**
     * Returned by getConversionFallbackValue; it is null when not configured.
     */
    @JsonProperty(value = "nonConformingDataDefaultValue", required = false)
    @JsonPropertyDescription("The default replacement value for any nonconforming data")
    public String nonConformingDataDefaultValue;

    private String instanceName;
    private LogService logger;

    /**
     * totalInputs counts every call, nulls included; totalMaskedValues counts only clamped values.
     */
    private long totalInputs;
    private long totalMaskedValues;
    private LocalDateTime startTime;
    private LocalDateTime endTime;

    public String getName() {
        return "MinMax Number";
    }

    public String getDescription() {
        return "The MinMax algorithm framework normalizes data within a range specified by the minValue and maxValue.";
    }

    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    public boolean getAllowFurtherInstances() {
        return true;
    }

    public void validate() throws ComponentConfigurationException {
        if (minValue == null || maxValue == null) {
            throw new ComponentConfigurationException("A minimum or a maximum value for a Number range is missing");
        } else if (minValue.compareTo(maxValue) > 0) {
            throw new ComponentConfigurationException("A maximum value must be greater than or equal to a minimum value");
        }
    }

    /**
     * startTime is needed by tearDown; if setup never ran, logger is null and tearDown returns
     * before reading startTime.
     */
    public void setup(@Nonnull ComponentService serviceProvider) {
        this.startTime = LocalDateTime.now();
        this.logger = serviceProvider.getLogService();
        this.instanceName = serviceProvider.getInstanceName();
        this.totalInputs = 0;
        this.totalMaskedValues = 0;
    }

    @Override
    public BigDecimal mask(@Nullable BigDecimal input) throws MaskingException {
        this.totalInputs++;
        if (input == null) {
            return input;
        }
        // compareTo ignores scale, so with minValue 1.0 an input of 1.00 counts as in range and is
        // returned with its own scale. With a range of 0 to 100, an input of 150 returns 100.
        if (input.compareTo(minValue) < 0) {
            this.totalMaskedValues++;
            return minValue;
        } else if (input.compareTo(maxValue) > 0) {
            this.totalMaskedValues++;
            return maxValue;
        }
        return input;
    }
    
    @Override
    public String getConversionFallbackValue(){
        return nonConformingDataDefaultValue;
    }

    public void tearDown() {
        // prevent NPE. Not sure what conditions cause this.
        if (logger == null) {
            return;
        }
        endTime = LocalDateTime.now();
        // toMinutes truncates, so a run of 90 seconds is logged as 1 minute.
        final Duration duration = Duration.between(startTime, endTime);
        this.logger.info(String.format("%s : Start time: %s, End time: %s, Duration in min: %d", this.instanceName, startTime.toString(),
            endTime.toString(), duration.toMinutes()));
        // Masked values counts only inputs outside the range, so it can be far lower than Total
        // inputs.
        this.logger.info(String.format("%s algorithm: Total inputs: %d, Masked values: %d", this.instanceName, this.totalInputs, this.totalMaskedValues));
    }
}
