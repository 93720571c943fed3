// Page script of 分类库存统计 (TFrmStockTotal_1). Needs js/echarts/echarts-all.js.

// The pie chart of the stock amounts in the element #<id>: legendData names the slices, data holds
// {name, value} for each; set title_text and series_name, then init() draws it.
function ChartStockPie(id, legendData, data) {
    this.id = id;
    this.legendData = legendData;
    this.data = data;
    this.title_text = '';
    this.series_name = '';
}

ChartStockPie.prototype.init = function () {
    echarts.init(document.getElementById(this.id)).setOption({
        title: { text: this.title_text, left: 'center' },
        tooltip: { trigger: 'item', formatter: '{a}<br/>{b}: {c} ({d}%)' },
        legend: { orient: 'vertical', left: 'left', top: 'middle', data: this.legendData },
        series: [{
            name: this.series_name,
            type: 'pie',
            radius: '60%',
            data: this.data.map(function (item) { return { name: item.name, value: parseFloat(item.value) }; })
        }]
    });
};
