package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.model.WeatherCelciousData

/**
 * One item_weather_forecast row per forecast entry, in the order the service sends them: the
 * entry's time as sent, its temperature and the first weather description.
 */
class WeatherAdapter(
    val list: List<WeatherCelciousData.Forecasts>,
    val activity: FragmentActivity?
) : RecyclerView.Adapter<WeatherAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val forecast = list[position]
        holder.tvForecastDate.text = forecast.dt_txt
        // Fields the service left out show as empty text, e.g. "24.5 ℃" or "".
        holder.tvForecastTemp.text = forecast.main?.let { "" + it.temp + " ℃" } ?: ""
        holder.tvForecastDescription.text = forecast.weather?.firstOrNull()?.description ?: ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_weather_forecast, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvForecastDate: TextView = itemView.findViewById(R.id.tvForecastDate)
        val tvForecastTemp: TextView = itemView.findViewById(R.id.tvForecastTemp)
        val tvForecastDescription: TextView = itemView.findViewById(R.id.tvForecastDescription)
    }
}
