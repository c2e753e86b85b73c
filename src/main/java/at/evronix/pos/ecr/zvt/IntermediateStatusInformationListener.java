package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StatusInformationListener;

/**
 * Informed of each intermediate status (04FF) the terminal sends while a command runs.
 */
public interface IntermediateStatusInformationListener extends StatusInformationListener {

    void intermediateStatusInformation(IntermediateStatusInformation info);
}
