package app.repository

import card.helpers.InfoHelper

/** The app's information links; offerUpdateBlock and regulationsUpdateBlock keep them in the regional settings. */
class InfoWorkerImpl(val api: InfoHelper)
