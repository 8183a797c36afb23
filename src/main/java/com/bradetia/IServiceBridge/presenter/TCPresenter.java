/*
 * Presenter logic for the time-card screen: it reads and filters cached time-card days through
 * GlobalController on the DB queue, then pushes the list, sync percentage and document guid to the
 * view on the main thread. Submitting is a chain of calls. onSubmitTC either asks to re-submit or
 * asks for a signature, onSaveSignatureToDB stores a signature Photo, and onSignatureFileSaved
 * sends the time card for the days up to today. onSaveSignatureToDB must run before
 * onSignatureFileSaved, because both use the newSignature field. GC.tcDListWork is the shared day
 * list read by most methods here.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.GetFormPDFWSParam;
import com.bradetia.IServiceBridge.iview.ITCView;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Calendar;

public class TCPresenter implements ITCView.ITCPresenter{

	private ITCView view;
	GlobalController GC;
	/**
	 * Set when the session check fails; onRefresh then does nothing until a later onRestoreState
	 * passes the check.
	 */
	boolean reloginOn = false;

	public TCPresenter(ITCView view, GlobalController GC) {
		this.view = view;
		this.GC = GC;
		// Registers this presenter with GC, or starts a relogin if the session is no longer valid.
		onRestoreState();
	}

	@Override
	public void onRefresh(final boolean force, final boolean tryRefresh) {
		if (reloginOn) return;
		SysLog.print("TCPresenter:: onRefresh(" + force + "," + tryRefresh + ")");
		// A forced refresh runs without the progress indicator, so the list stays visible while it
		// works.
		if (!force) {
			view.showProgress();
			view.setSyncPercentage(0);
		}
		view.setLastRefreshDate(GC.getPrfDate("TC_LAST_REFRESH_SHOW", null));
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {

				// With tryRefresh false, no web refresh is made; the cached days are only
				// re-filtered and shown again.
				if (tryRefresh)
					GC.getDBHelper().refreshTimeCardsFromWeb(force);

				// perform some order|sorting, then refresh view
				final long emplID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);
				// Runs on the DB thread before the main-thread task below reads GC.tcDListWork, so
				// the view gets the days for the active employee.
				GC.filterTCDaysCash(emplID);

				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.setLastRefreshDate(GC.getPrfDate("TC_LAST_REFRESH_SHOW", null));
						view.setTimeCardDaysList(GC.tcDListWork, getDocGuid());

						final int perc = getSyncPercentage();
						view.setSyncPercentage(perc);
						view.hideProgress();
						SysLog.print("TCPresenter onRefresh: Empl #"+emplID+" SyncPercentage: "+perc+"%");
					}
				});
			}
		});
	}

	/**
	 * With fixed periods, returns the guid of the first day in list order whose guid is not blank,
	 * or "" if there is none; with custom periods, returns the stored TCLastGuid preference.
	 */
	private String getDocGuid() {
		if (!GC.allowCustomTimeCardsPeriod()) {
			String docGuid = "";
			for (int i = 0; i < GC.tcDListWork.size(); i++)
				if (StringUtilis.strIsEmptyOrWhiteSpace(docGuid))
					docGuid =  ((TimeCardDay) GC.tcDListWork.elementAt(i)).getGuid();
			return docGuid;
		} else {
			return GC.getPrfString("TCLastGuid", "");
		}
	}

	@Override
	public void onRestoreState() {
		reloginOn = false;
		if (!GC.checkSession()) {
			GC.relogin(-1, false);
			reloginOn = true;
			return;
		}
		GC.setTCPresenter(this);
	}

	@Override
	public void onSaveState() {
		GC.saveLastState(GlobalController.STATE_TC);
		// Unregistering stops GC from handing updates to a presenter whose view is being saved
		// away.
		GC.setTCPresenter(null);
	}

	@Override
	public void onOpenDay(Calendar calendar) {
		GC.putPrfDate("TC_LIST_DATE", calendar);
		// When GC.TM() is true, only the chosen date is stored and the blocks screen is not
		// opened.
		if (!GC.TM())
			GC.showState(GlobalController.STATE_TC_BLOCKS);
	}

	@Override
	public void onEmployeeSelected(final long emplID) {
		// Selecting the employee who is already active does not trigger a reload.
		if (GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1) == emplID)
			return;
		GC.putPrfLong("TC_ACTIVE_EMPLOYEE_ID", emplID);
		// The preference is written first, so the filter step in onRefresh sees the new employee
		// id.
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						onRefresh(false, false);
					}
				});
			}
		});
	}

	@Override
	public void onSubmitTC() { // perhaps TC is already submited
		// Each day up to today adds 1 if it is not submitted and 1 more if not all its blocks are
		// saved; for example, an unsubmitted day with unsaved blocks adds 2.
		int tcDayNonSubmited = 0;
		for (int i = 0; i < GC.tcDListWork.size(); i++) {
			TimeCardDay tcDay = (TimeCardDay) GC.tcDListWork.elementAt(i);
			if (tcDay.isOlderOrEqualsToday())
				tcDayNonSubmited += ((tcDay.getSubmited() == 0 ? 1 : 0) +
									 (tcDay.allSaved ? 0 : 1));
		}
		// A zero count means everything is already submitted, so the user is asked to confirm a
		// re-submit; with custom periods a signature is always requested.
		if ((tcDayNonSubmited <= 0) && !GC.allowCustomTimeCardsPeriod())
			view.showReSubmit();
		else
			view.pleaseTakeSignature();
	}

	@Override
	public void onResubmitConfirmed() {
		view.pleaseTakeSignature();
	}

	/**
	 * Set in onSaveSignatureToDB and read again in onSignatureFileSaved when the time card is
	 * sent.
	 */
	Photo newSignature = null;
	@Override
	public void onSaveSignatureToDB() {
		newSignature = getSignature();
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				// The view is told only when the save succeeds; on failure nothing is reported.
				if (GC.getDBHelper().savePhotoToDB(newSignature)) {
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							view.onSignatureSavedToDB(newSignature.getName());
						}
					});
				}
			}
		});
	}

	@Override
	public void onSignatureFileSaved(boolean fileSaved) {
		if (fileSaved) {
			view.showSubmitProgress();
			GC.getAppController().postDBRunnable(new Runnable() {
				@Override
				public void run() {

					// find min & max dates
					Calendar fromDay = null, toDay = null;
					// If no day is on or before today, emplID stays -1 and both dates stay null
					// when passed to sendTimeCard.
					long emplID = -1;
					for (int i = 0; i < GC.tcDListWork.size(); i++) {
						TimeCardDay tcDay = (TimeCardDay) GC.tcDListWork.elementAt(i);
						if (tcDay.isOlderOrEqualsToday()) {
							if (emplID < 0) emplID = tcDay.getEmployeeId();
							if (fromDay == null) fromDay = DateUtils.produceNewCal(tcDay.getTimeCardDate());
							if (toDay == null) toDay = DateUtils.produceNewCal(tcDay.getTimeCardDate());
							// Copies are kept so later changes to a day's Calendar cannot move the
							// range bounds.
							if (tcDay.getTimeCardDate().compareTo(fromDay) < 0) fromDay = DateUtils.produceNewCal(tcDay.getTimeCardDate());
							if (tcDay.getTimeCardDate().compareTo(toDay) > 0) toDay = DateUtils.produceNewCal(tcDay.getTimeCardDate());
						}
					}

					GC.getDBHelper().sendTimeCard(newSignature, emplID, fromDay, toDay);

					// mark all days up to today as submited
					for (int i = 0; i < GC.tcDListWork.size(); i++) {
						TimeCardDay tcDay = (TimeCardDay) GC.tcDListWork.elementAt(i);
						if (tcDay.isOlderOrEqualsToday()) {
							tcDay.setSubmited(1);
						}
					}

					// Runs after the local flags are set, so GC's submitted state matches the days
					// just sent.
					GC.recalcTCDaySubmited();

					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							view.hideSubmitProgress();
							view.showTCSubmited();
							onRefresh(false, false);
						}
					});

				}
			});
		} else
			view.showSignatureNotSaved();
	}

	private Photo getSignature() {
		final long employeeSelectedID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);
		return new Photo(employeeSelectedID, 4, 0);
	}

	public void initiateScreenDataRefresh() {
		GC.getAppController().postDBRunnable(new Runnable() {
			// Evaluated when the Runnable is created, so the percentage is computed on the calling
			// thread, not on the DB thread.
			final int perc = getSyncPercentage();
			@Override
			public void run() {
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.setSyncPercentage(perc);
					}
				});
			}
		});
	}

	/**
	 * Counts, for every day in the list, the cached blocks with the same date and employee, and
	 * returns the share whose dirty flag is 0; for example, 3 clean out of 4 matching gives 75.
	 */
	private int getSyncPercentage() {
		double okCount = 0;
		double cnt = 0;
		for (int i = 0; i < GC.tcDListWork.size(); i++) {
			TimeCardDay tcDay = (TimeCardDay) GC.tcDListWork.elementAt(i);
			for (int k = 0; k < GC.getTCBlocksCash().size(); k++) {
				TimeCardBlock tcBlock = (TimeCardBlock) GC.getTCBlocksCash().elementAt(k);
				if ((tcBlock.getTimeBlockDate().compareTo(tcDay.getTimeCardDate()) == 0) &&
					(tcBlock.getEmployeeId() == tcDay.getEmployeeId())) {
					if (tcBlock.getDirty() == 0) okCount += 1;
					cnt += 1;
				}
			}
		}
		SysLog.print("TC getSyncPercentage: ok=" + okCount + " cnt=" + cnt);
		// OtherUtils.round adds 0.50001 before flooring, so a ratio of 2/3 (66.67) becomes 67.
		return (int) OtherUtils.round((okCount/cnt)*100);
	}

	@Override
	public void onOpenPrintPreview() {
		final String docGuid = getDocGuid();
		// Preview needs a document guid and the print-preview setting; without either, the method
		// returns before showing any progress.
		if (StringUtilis.strIsEmptyOrWhiteSpace(docGuid)) return;
		if (!GC.DocsPrintPreviewEnabled()) return;
		view.showDownloadProgress();
		String url = "";
		url = GetFormPDFWSParam.getUrl(docGuid, GC);
		final String theURL = "" + url;
		GC.getAppController().postWSRunnable(new Runnable() {
			@Override
			public void run() {
				// The download runs on the web-service queue, and the file name carries the guid
				// so each document keeps its own preview file.
				final String fileName = GC.getWSP().downloadFile(theURL, "PDF_PREVIEW_" + docGuid + ".pdf");
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.hideDownloadProgress();
						GC.getAppController().openKnownFile(fileName, EnumSB.KnowFilesToOpen.PDF);
					}
				});
			}
		});
	}

}
