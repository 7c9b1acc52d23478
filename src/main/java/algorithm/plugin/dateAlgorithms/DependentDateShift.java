/*
 * Masks a pair of date-times from one row so that the second keeps a varied copy of its distance
 * from the first. setup builds a DateShift from this object's minRange, maxRange, unit and roll,
 * gets a crypto service from keyReference and caches the ChronoUnit. mask needs all three, so
 * setup must run before it. mask shifts date1 through the DateShift and measures the original gap
 * in the chosen unit. It then adds a hash-derived variance bounded by intervalRange and places
 * date2 that many units after masked date1. When only one date is present, that date alone goes
 * through the DateShift.
 */
package algorithm.plugin.dateAlgorithms;

import com.delphix.masking.api.plugin.AlgorithmLogicalField;
import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.plugin.utils.GenericData;
import com.delphix.masking.api.plugin.utils.GenericDataRow;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DependentDateShift implements MaskingAlgorithm<GenericDataRow>{

	/**
	 * Selects the key for the crypto service obtained in setup. The interval variance hash depends
	 * on it, so a given date2 and gap give the same variance under the same key and intervalRange.
	 */
	public KeyReference keyReference = new KeyReference();

	private CryptoService crypto;

	/**
	 * Rebuilt by both validate and setup from minRange, maxRange, unit and roll. intervalRange is
	 * not passed on, since it only affects date2's offset.
	 */
	public DateShift dateShift;

	@JsonProperty(value = "minRange", required = true)
    @JsonPropertyDescription("This number represents the smallest number of time units that will be added to date1 when masking. The range is inclusive of this value. Negative values represent units of time in the past and positive values represent units of time in the future. If date1 is not provided, this is applied to date2.")
    public long minRange;

    @JsonProperty(value = "maxRange", required = true)
    @JsonPropertyDescription("This number represents the largest number of time units that will be added to date1 when masking. The range is inclusive of this value. Negative values represent units of time in the past and positive values represent units of time in the future. If date1 is not provided, this is applied to date2.")
    public long maxRange;

    @JsonProperty(value = "unit", defaultValue = "DAYS")
    @JsonPropertyDescription("A unit of time that the range is expressed in. This unit is also used to determine the interval between date1 and date2. Supported units include years, months, days, hours, minutes, and seconds.")
    public DateShiftUnit unit = DateShiftUnit.DAYS;

    @JsonProperty(value = "roll", defaultValue = "false")
    @JsonPropertyDescription("A boolean that represents whether or not the specified time unit should roll which means that units of time larger and smaller than the specified unit will remain the same. When set to false, there is no guarantee that larger units of time remain the same. Option only supported for months, days, hours, minutes, and seconds. This applies when masking date1. If date1 is not provided, this is applied to date2.")
    public boolean roll;

    @JsonProperty(value = "intervalRange", required = true)
    @JsonPropertyDescription("A number representing the +/- range value to shift the interval inclusive of the range value. A value of 0 will not change the interval between dates. This number may not be less than 0. If the specified unit difference between date1 and date2 is within the bound of the intervalRange, only values will be provided such that the sign of the difference is preserved. For example, if the day difference between date1 and date2 is 2 and the specified intervalRange is 3, only values greater than -2 will be used (i.e.: -1 to 3). Otherwise, the full range of values will be used (i.e.: -3 to 3).")
    public long intervalRange;

	private String name = "Dependent Date Shift";
	private String description = "This Dependent Date Shift algorithm takes in 2 dates (designated date1 and date2). It masks date1 based on the provided values for minRange, maxRange, unit and roll. It then modifies the original interval based on intervalRange and unit to calculate date2." +
			" If the dates differ but the returned interval is zero (i.e.: the difference between the dates is smaller than the interval value), we assume the interval value to be 1 if date2 is later than date1 and -1 if date1 is later than date2. The masked results are deterministic for each pair of inputs with the same algorithm key and date and interval ranges. The algorithm does not allow for zero mask so all masked values will never be equal to the input. If date1 is not provided, date2 will be masked based on the provided values for minRange, maxRange, unit and roll.";


	/**
	 * Cached in setup from unit, and used both to measure the original gap and to add it back, so
	 * the gap is counted and re-applied in one unit. ChronoUnit.between counts whole units and is
	 * negative when date2 is earlier. Partial units are dropped, so 10:00 and 15:00 on one day
	 * give 0 days.
	 */
	private ChronoUnit chronoUnit;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean getAllowFurtherInstances() {
		return true;
	}

	@Override
	public Collection<MaskingComponent> getDefaultInstances() {
		return Collections.emptyList();
	}

	@Override
	public void setup(@Nonnull ComponentService serviceProvider) {
		crypto = serviceProvider.getCryptoService(keyReference);
		this.dateShift = this.getDateShift();
		this.dateShift.setup(serviceProvider);
		// A unit without a ChronoUnit mapping is rethrown unchecked, so setup fails instead of
		// leaving chronoUnit null for mask.
		try {
			this.chronoUnit = unit.getChronoUnit();
		} catch (UnsupportedTemporalTypeException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public GenericDataRow mask(@Nullable GenericDataRow genericDataRow) throws MaskingException {

		if (genericDataRow == null) {
			return null;
		}

		GenericData date1Data = genericDataRow.get("date1");
		GenericData date2Data = genericDataRow.get("date2");

		LocalDateTime date1 = date1Data.getLocalDateTimeValue();
		LocalDateTime date2 = date2Data.getLocalDateTimeValue();
		LocalDateTime date1Masked = null;
		LocalDateTime date2Masked = null;

		// If both inputs are null, return the data row as is
		if (date1 == null && date2 == null) {
			return genericDataRow;
        }
		// If only one is null, mask the other and return
		else if (date1 == null) {
			date2Masked = this.dateShift.mask(date2);
			date2Data.setValue(date2Masked);
			return genericDataRow;
		}
		else if (date2 == null) {
			date1Masked = this.dateShift.mask(date1);
			date1Data.setValue(date1Masked);
			return genericDataRow;
		}

		// find out the difference between the provided date1 and date2
		long diff = chronoUnit.between(date1, date2);
		long variance = 0;

		// If difference is not 0 and interval range is not 0, shift the interval between dates.
		if (diff != 0L && intervalRange > 0) {
			// Variance is only computed here, before the zero-gap correction below, so a gap that
			// is forced to plus or minus one unit gets no variance.
			variance = this.getVariance(date2, diff);
		}

		// If dates are different but difference is 0, use an interval of one unit in the right direction.
		if (diff == 0L && !date1.equals(date2)) {
			// Example with unit DAYS: date1 at 10:00 and date2 at 15:00 on the same day give diff
			// 0. diff then becomes 1, so masked date2 lands one day after masked date1 and keeps
			// its order.
			if (date1.isBefore(date2)) {
				diff = 1L;
			}
			else {
				diff = -1L;
			}
		}

		// Get the masked date 1
		date1Masked = this.dateShift.mask(date1);

		// Add the date mask and interval variance to the original difference
		date2Masked = chronoUnit.addTo(date1Masked, diff + variance);

		// If the shifted date2 equals the original, fall back to the unmodified interval
		if (date2Masked.equals(date2)) {
			// Dropping the variance restores the original gap from masked date1 instead of the
			// offset that reproduced the input date2. Example: with diff 2, masked date2 is placed
			// two units after masked date1.
			date2Masked = chronoUnit.addTo(date1Masked, diff);
		}

		// set the dates to the data row
		date1Data.setValue(date1Masked);
		date2Data.setValue(date2Masked);

		return genericDataRow;
	}

	@Override
	public List<AlgorithmLogicalField> listMultiColumnFields() {
		// These names must match the "date1" and "date2" keys that mask reads from the row.
		return ImmutableList.of(
		new AlgorithmLogicalField("date1",
	                MaskingType.LOCAL_DATE_TIME, "The first date to shift", false, false),
		new AlgorithmLogicalField("date2",
	                MaskingType.LOCAL_DATE_TIME, "The second date to shift", false, false));
	}

	@Override
	public void validate() throws ComponentConfigurationException {
		if (intervalRange < 0) {
			throw new ComponentConfigurationException("intervalRange may not be less than 0.");
		}
		// Rebuilt here so that DateShift validates the current minRange, maxRange, unit and roll
		// values.
		this.dateShift = this.getDateShift();
        this.dateShift.validate();
	}

	private DateShift getDateShift() {
		DateShift dateShiftInstance = new DateShift();
		dateShiftInstance.minRange = minRange;
		dateShiftInstance.maxRange = maxRange;
        dateShiftInstance.unit = unit;
		dateShiftInstance.roll = roll;
		return dateShiftInstance;
	}
	
	/**
	 * Gives the number of distinct values the hash may pick for the variance. When |diff| exceeds
	 * intervalRange it is 2*intervalRange+1, covering -intervalRange to intervalRange. Otherwise
	 * it is |diff|+intervalRange, a narrower span that getVariance positions so diff+variance does
	 * not cross zero. Example: intervalRange 3 gives 7 for diff 10 and 5 for diff 2 or -2.
	 */
	@VisibleForTesting
	protected static long getModulus(long diff, long intervalRange) {
		long modulus = 2 * intervalRange + 1;
		if (Math.abs(diff) <= intervalRange) {
			modulus = Math.abs(diff) + intervalRange;
		}
		return modulus;
	}
	
	/**
	 * Turns a hash h of date2, limited by getModulus, into an offset added to diff. By default it
	 * is h - intervalRange. For a positive diff no larger than intervalRange it is h - (diff - 1)
	 * instead. Example: diff 2 with intervalRange 3 gives modulus 5 and variance h-1, so h 0 gives
	 * -1 (gap 1) and h 4 gives 3. For diff -2 the default h-3 gives -3 at h 0 and 1 at h 4, so the
	 * gap runs from -5 to -1.
	 */
	private long getVariance(LocalDateTime input, long diff) {
		long modulus = getModulus(diff, this.intervalRange);
		long hashValue = crypto.computeHashedLookupIndex(input, modulus);
		
		long varBound = 0;
		// varBound is the negated distance from diff to a one-unit gap in the same direction: diff
		// 5 gives -4 and diff -5 gives 4. Only the positive-diff case uses it below.
		if (diff < 0) {
			varBound = (diff + 1) * -1;
		}
		else if (diff > 0) {
			varBound = (diff - 1) * -1;
		}
		
		long variance = hashValue - this.intervalRange;
		if (diff > 0 && varBound <= 0 && Math.abs(varBound) < this.intervalRange) {
			variance = hashValue + varBound;
		}
		return variance;
	}
}
