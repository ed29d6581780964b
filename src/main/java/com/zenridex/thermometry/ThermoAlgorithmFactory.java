/*
 * Factory that hands out a new ThermoSamplingAlgorithm on every call.
 */
package com.zenridex.thermometry;

public class ThermoAlgorithmFactory implements ThermoAlgorithm.Factory{

    @Override
    public ThermoAlgorithm createThermoAlgorithm() {
        return new ThermoSamplingAlgorithm();
    }
}
