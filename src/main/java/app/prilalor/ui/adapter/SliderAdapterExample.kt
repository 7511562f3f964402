package app.prilalor.ui.adapter

/**
 * Nothing constructs this class: the app has no image slider. It holds the click contract that
 * DashboardFragment implements, which opens a tapped slider image full screen.
 */
class SliderAdapterExample {

    interface ClickSlider {
        fun onClickSlider(image: String)
    }
}
