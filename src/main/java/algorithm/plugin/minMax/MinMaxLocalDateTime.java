/*
 * Clamps date-times into the configured range: values before minDate become minDate, values after
 * maxDate become maxDate, and all others pass through unchanged. validate checks that both bounds
 * are present and ordered. setup records the start time, logger and instance name and resets the
 * counters, mask updates those counters, and tearDown logs the run's duration and counts.
 */
package algorithm.plugin.minMax;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MinMaxLocalDateTime implements MaskingAlgorithm<LocalDateTime> {

    /**
     * Parsed from a string in the pattern yyyy-MM-dd HH:mm:ss, so bounds carry whole seconds;
     * equal bounds are allowed and then pin every non-null input to that instant.
     */
    @JsonProperty(value = "minDate", required = true)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonPropertyDescription("The minimum value for a Date range")
    public LocalDateTime minDate;

    @JsonProperty(value = "maxDate", required = true)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonPropertyDescription("The maximum value for a Date range")
    public LocalDateTime maxDate;
    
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
        return "MinMax Date";
    }

    public String getDescription() {
        return "The MinMax Date algorithm normalizes data within a range specified by the minDate and maxDate values.";
    }

    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    public boolean getAllowFurtherInstances() {
        return true;
    }

    public void validate() throws ComponentConfigurationException {
        if (minDate == null || maxDate == null) {
            throw new ComponentConfigurationException("A minimum or a maximum value for a Date range is missing");
        } else if (minDate.compareTo(maxDate) > 0) {
            throw new ComponentConfigurationException("A maximum Date must be greater than or equal to a minimum Date");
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
    public LocalDateTime mask(@Nullable LocalDateTime input) throws MaskingException {
        this.totalInputs++;
        if (input == null) {
            return null;
        }
        // Comparison covers the full date and time down to nanoseconds, so an input even one
        // nanosecond before minDate is replaced by minDate, time of day included.
        if (input.compareTo(minDate) < 0) {
            this.totalMaskedValues++;
            return this.minDate;
        } else if (input.compareTo(maxDate) > 0) {
            this.totalMaskedValues++;
            return this.maxDate;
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
