/*
 * Carries an output connection's feedback pin name, null until set.
 */
package cj.lns.chip.sns.neuron.core.app;

public class OutputConnectArgs {
	String feedbackPin;
	public String getFeedbackPin() {
		return feedbackPin;
	}
	public void setFeedbackPin(String feedbackPin) {
		this.feedbackPin = feedbackPin;
	}

}
